/*
 * Hosts the Compose UI and drives startup work on creation and resume. It requests notification,
 * location and overlay permissions, checks for an app update in a coroutine, and starts
 * RadarForegroundService unless that service is flagged paused. The theme ID and login state are
 * read from SharedPreferences and SessionManager into Compose state, and a preference listener
 * keeps the theme in step with later writes. A static reference to the live activity lets
 * closeAppInstance end its task from elsewhere.
 */
package com.draritro.copilot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import com.draritro.copilot.core.theme.DeliveryCopilotTheme
import com.draritro.copilot.engine.geo.LocationRouteService
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.engine.update.AppUpdateManager
import com.draritro.copilot.network.AppVersionCheckDto
import com.draritro.copilot.network.SessionManager
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Launcher for POST_NOTIFICATIONS on Android 13+
    private val requestNotificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Starts the service only when the user grants the permission; denying it does
                // nothing here, although onCreate may already have started the service.
                RadarForegroundService.start(this)
            }
        }

    /**
     * The callback ignores the result, so granting or denying location has no direct effect in
     * this activity.
     */
    private val requestLocationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        }

    /**
     * Compose state: a non-null value means an update is offered, and any UI that reads it
     * recomposes when it changes.
     */
    internal var updateRequiredInfo by mutableStateOf<AppVersionCheckDto?>(null)

    /**
     * Runs from both onCreate and onResume, so each return to the foreground repeats the check.
     * The coroutine is tied to lifecycleScope and is cancelled if the activity is destroyed before
     * it finishes.
     */
    fun validateAppVersion() {
        lifecycleScope.launch {
            try {
                val result = AppUpdateManager.checkUpdate(this@MainActivity)
                // The pair is unpacked by position. (info, true) sets the state, while (info,
                // false) or (null, true) clears it.
                val versionInfo = result.first
                val requires = result.second
                // An update to offer with no version info offers none. Any exception leaves the
                // previous value unchanged.
                if (requires && versionInfo != null) {
                    updateRequiredInfo = versionInfo
                } else {
                    updateRequiredInfo = null
                }
            } catch (e: Exception) {
                // Falhas na verificação de versão são ignoradas
            }
        }
    }

    companion object {
        /**
         * Each onCreate overwrites this with the newest activity.
         */
        private var instance: MainActivity? = null

        /**
         * Finishes this activity's task and every activity below it; nothing happens when no
         * activity is alive. Exceptions are swallowed, so callers never see a failure.
         */
        fun closeAppInstance() {
            try {
                instance?.let {
                    it.finishAffinity()
                    it.finishAndRemoveTask()
                }
            } catch (e: Exception) {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        checkNotificationPermission()
        checkLocationPermission()
        checkOverlayPermission()
        validateAppVersion()

        // Inicializar Foreground Service Direto do Startup
        RadarForegroundService.setAppClosed(this, false)
        if (!RadarForegroundService.isPaused(this)) {
            RadarForegroundService.start(this)
        }

        setContent {
            val context = LocalContext.current
            // remember keeps one handle across recompositions. The file name is the same one
            // DeliveryCopilotApp cleans, so both use one store. The theme falls back to 1 when it
            // is unset.
            val sharedPrefs = remember { context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE) }
            var currentSavedTheme by remember { mutableIntStateOf(sharedPrefs.getInt("app_theme_id", 1)) }
            // Read once on first composition. MainContent receives the MutableState itself, so it
            // can update the login state.
            val isLoggedInState = remember { mutableStateOf(SessionManager.isLoggedIn(context)) }

            // Keyed on Unit, so the listener is registered once and removed when this composition
            // leaves; changes to other keys are ignored.
            DisposableEffect(Unit) {
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                    if (key == "app_theme_id") {
                        currentSavedTheme = sharedPrefs.getInt("app_theme_id", 1)
                    }
                }
                sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
                onDispose {
                    sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
                }
            }

            DeliveryCopilotTheme(themeId = currentSavedTheme) {
                MainContent(this@MainActivity, isLoggedInState, context)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        validateAppVersion()
        val closed = RadarForegroundService.isAppClosed(this)
        // The service starts only when all three hold: not marked closed, logged in and not
        // paused. The start in onCreate does not check login.
        if (!closed && SessionManager.isLoggedIn(this) && !RadarForegroundService.isPaused(this)) {
            RadarForegroundService.start(this)
        }
    }

    override fun onDestroy() {
        // This guard matters because a newer activity may already have replaced the reference, and
        // clearing it unconditionally would drop that newer one.
        if (instance == this) {
            instance = null
        }
        super.onDestroy()
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU); on earlier versions nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun checkLocationPermission() {
        val hasPhoneLocation = LocationRouteService.hasLocationPermission(this)
        if (!hasPhoneLocation) {
            // Fine and coarse location are requested together whenever hasLocationPermission
            // reports false.
            requestLocationPermissionLauncher.launch(arrayOf(
                 Manifest.permission.ACCESS_FINE_LOCATION,
                 Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }
    }

    private fun checkOverlayPermission() {
        // Overlay access has no runtime dialog. Instead, the system settings screen for this
        // package opens on every onCreate while access is not granted.
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            startActivity(intent)
        }
    }


}
