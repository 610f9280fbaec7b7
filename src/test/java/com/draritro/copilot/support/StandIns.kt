package com.draritro.copilot.support

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Starts the stand-ins of stubs/ on the ports the app's settings name (backend 8080, geo 8090)
 * and talks to the backend as another courier would.
 */
object StandIns {
    const val BACKEND_PORT = 8080
    const val GEO_PORT = 8090
    private val http = OkHttpClient()

    fun ensureRunning() {
        if (!isOpen(GEO_PORT)) start("geo.py", GEO_PORT)
        if (!isOpen(BACKEND_PORT)) start("backend.py", BACKEND_PORT)
    }

    /**
     * A fresh backend (all its data gone) started with these extra flags. Only the backend that this
     * JVM started is stopped, through its process handle: Robolectric loads this object once per
     * sandbox, so the handle is looked up among the JVM's own child processes.
     */
    fun restartBackend(vararg flags: String) {
        ProcessHandle.current().children()
            .filter { it.info().commandLine().orElse("").contains("stubs/backend.py") }
            .forEach { it.destroy() }
        val deadline = System.currentTimeMillis() + 5000
        while (isOpen(BACKEND_PORT) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        start("backend.py", BACKEND_PORT, *flags)
        if (!isOpen(GEO_PORT)) start("geo.py", GEO_PORT)
    }

    private fun start(script: String, port: Int, vararg flags: String) {
        val process = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "$port") + flags)
            .directory(File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
            .redirectOutput(File("target/stub-$script.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 10_000
        while (!isOpen(port)) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stubs/$script did not start" }
            Thread.sleep(50)
        }
    }

    private fun isOpen(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200); true }
    } catch (e: Exception) {
        false
    }

    fun uniqueEmail(prefix: String = "piloto") = "$prefix-${UUID.randomUUID().toString().take(8)}@teste.example"

    /** Registers an account straight on the backend and returns its token. */
    fun register(email: String, password: String = "segredo123", fullName: String = "Parceiro Teste"): String {
        val body = JSONObject(mapOf(
            "email" to email, "password" to password, "fullName" to fullName, "phone" to "",
            "installationId" to "other-device-$email", "deviceName" to "test", "acceptedTerms" to true
        ))
        return JSONObject(call("POST", "api/v1/auth/register", body.toString(), null)).getString("accessToken")
    }

    fun callOrNull(method: String, path: String, token: String?): String? =
        try { call(method, path, null, token) } catch (e: IllegalStateException) { null }

    fun call(method: String, path: String, json: String?, token: String?): String {
        val builder = Request.Builder().url("http://127.0.0.1:$BACKEND_PORT/$path")
        if (token != null) builder.header("Authorization", "Bearer $token")
        val body = json?.toRequestBody("application/json".toMediaType())
        builder.method(method, body)
        http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return text
        }
    }
}
