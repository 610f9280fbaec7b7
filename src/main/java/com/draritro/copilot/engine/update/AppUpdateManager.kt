package com.draritro.copilot.engine.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.AppVersionCheckDto
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app's own update: asks the backend which version is current, downloads the APK it names and
 * hands it to the system installer through the FileProvider.
 */
object AppUpdateManager {
    private const val TAG = "AppUpdate"
    private val httpClient = OkHttpClient()

    /**
     * The answer and whether an update is to be offered: a latest version other than the installed
     * one, or a required update (the backend says so, or the installed version is below the oldest
     * one it still supports). No answer offers none. The dialog decides whether it is mandatory.
     */
    suspend fun checkUpdate(context: Context): Pair<AppVersionCheckDto?, Boolean> {
        val versionCode = getCurrentVersionCode(context)
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val response = ApiClient.api.checkAppVersion(versionCode, versionName)
        val info = response.body()
        if (!response.isSuccessful || info == null) return null to false
        return info to (info.isUpdateRequired || versionCode < info.minSupportedVersionCode || info.latestVersionName != versionName)
    }

    fun getCurrentVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()

    /**
     * Downloads the APK into the cache folder that @xml/file_paths shares, reporting the bytes read,
     * the total (0 while unknown) and the percentage.
     */
    suspend fun downloadApk(
        context: Context,
        url: String,
        onProgress: (current: Long, total: Long, percent: Int) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            val file = File(dir, "app-update.apk")
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                val body = response.body ?: error("resposta vazia")
                val total = body.contentLength().coerceAtLeast(0L)
                var current = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            current += read
                            val percent = if (total > 0) ((current * 100) / total).toInt() else 0
                            withContext(Dispatchers.Main) { onProgress(current, total, percent) }
                        }
                    }
                }
            }
            file
        }
    }

    fun installApk(context: Context, file: File): Boolean {
        return try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao abrir o instalador", e)
            false
        }
    }

    fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        bytes >= 1024L -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}
