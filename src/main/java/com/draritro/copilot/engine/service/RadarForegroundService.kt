/*
 * Runs a foreground service that keeps a fixed radar notification with Pause/Resume and Close
 * buttons on screen, watches whether the accessibility service is enabled and connected, and sends
 * a location presence heartbeat. Callers use the companion helpers, which write the paused and
 * closed flags to memory and SharedPreferences and then send an action intent that onStartCommand
 * dispatches on. onCreate starts location updates and two coroutine loops on serviceScope, and
 * onDestroy cancels them. The closed flag blocks most helpers until resume or ACTION_RESUME clears
 * it.
 */
package com.draritro.copilot.engine.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.draritro.copilot.DeliveryCopilotApp
import com.draritro.copilot.MainActivity
import com.draritro.copilot.R
import com.draritro.copilot.engine.capture.AccessibilityHelper
import com.draritro.copilot.engine.capture.DeliveryAccessibilityService
import com.draritro.copilot.engine.geo.LocationRouteService
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CourierHeartbeatRequest
import com.draritro.copilot.overlay.OverlayManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground Service que mantém o Radar do Motoboy ativo.
 * 
 * ✅ Notificação persistente com botões no Shade do Android (Pausar/Retomar e Fechar App)
 * ✅ Watchdog que avisa quando a Acessibilidade é desligada e restaura a notificação quando ela volta.
 */
class RadarForegroundService : Service() {

    /**
     * Process-wide state and entry points, shared by callers and the running service instance.
     */
    companion object {
        private const val TAG = "RadarForeground"
        private const val PREFS_NAME = "delivery_helper_prefs"
        private const val KEY_RADAR_PAUSED = "radar_is_paused"
        private const val KEY_APP_CLOSED = "app_is_closed"

        /**
         * In-memory mirror of KEY_RADAR_PAUSED. isPaused ORs the two, so the radar counts as
         * unpaused only when both are false.
         */
        private var isRadarPaused = false

        private var isAppExplicitlyClosed = false

        /**
         * The stored flag survives process death, so after a restart the app still reads as closed
         * until something writes false.
         */
        fun isAppClosed(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return isAppExplicitlyClosed || prefs.getBoolean(KEY_APP_CLOSED, false)
        }

        /**
         * Writes memory and preferences together; apply() persists asynchronously, and the
         * in-memory flag covers reads that happen before the write lands.
         */
        fun setAppClosed(context: Context, closed: Boolean) {
            isAppExplicitlyClosed = closed
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_APP_CLOSED, closed).apply()
        }

        /**
         * The fixed notification and the accessibility warning share this ID, so each one replaces
         * the other in place.
         */
        const val NOTIFICATION_ID = 9001
        const val ACTION_START = "com.draritro.copilot.START_RADAR"
        const val ACTION_UPDATE = "com.draritro.copilot.UPDATE_RADAR"
        const val ACTION_PAUSE = "com.draritro.copilot.PAUSE_RADAR"
        const val ACTION_RESUME = "com.draritro.copilot.RESUME_RADAR"
        const val ACTION_STOP = "com.draritro.copilot.STOP_RADAR"
        const val ACTION_CLOSE_APP = "com.draritro.copilot.CLOSE_APP"
        const val ACTION_RESTORE_NOTIFICATION = "com.draritro.copilot.RESTORE_NOTIFICATION"
        const val ACTION_ACCESSIBILITY_ALERT = "com.draritro.copilot.ACCESSIBILITY_ALERT"
        const val ACTION_ACCESSIBILITY_RESTORED = "com.draritro.copilot.ACCESSIBILITY_RESTORED"
        const val ACTION_IMMEDIATE_HEARTBEAT = "com.draritro.copilot.IMMEDIATE_HEARTBEAT"
        const val EXTRA_TITLE = "extra_notification_title"
        const val EXTRA_TEXT = "extra_notification_text"

        /**
         * Volatile because the watchdog coroutine on Dispatchers.Default and the service's command
         * handling both read and write it.
         */
        @Volatile
        private var isAccessibilityAlertActive = false

        fun isAlertActive(): Boolean = isAccessibilityAlertActive

        /**
         * Clears the alert flag before sending, so the watchdog does not restore the notification
         * a second time. If the start throws, it falls back to update with the standard active
         * texts, which goes through onStartCommand's fall-through path.
         */
        fun notifyAccessibilityConnected(context: Context) {
            if (isAppClosed(context) || isPaused(context)) return
            isAccessibilityAlertActive = false
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_ACCESSIBILITY_RESTORED
                }
                context.startForegroundService(intent)
            } catch (e: Exception) {
                update(context, "Radar do Motoboy • Ativo", "Monitorando chamados da Keeta em tempo real")
            }
        }

        /**
         * Setting the flag true first means the watchdog, which only warns when the flag is false,
         * will not post a second warning. Failures are swallowed silently.
         */
        fun notifyAccessibilityDisconnected(context: Context) {
            if (isAppClosed(context) || isPaused(context)) return
            isAccessibilityAlertActive = true
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_ACCESSIBILITY_ALERT
                }
                context.startForegroundService(intent)
            } catch (e: Exception) {
            }
        }

        /**
         * Example: memory false but stored true gives true, so a fresh process still sees a pause
         * the user set earlier.
         */
        fun isPaused(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return isRadarPaused || prefs.getBoolean(KEY_RADAR_PAUSED, false)
        }

        /**
         * ACTION_START has no branch in onStartCommand, so it reaches the fall-through path.
         * Absent extras there fall back to the default texts for the current paused state.
         */
        fun start(context: Context, title: String? = null, text: String? = null) {
            if (isAppClosed(context) || isPaused(context)) return
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_START
                    if (title != null) putExtra(EXTRA_TITLE, title)
                    if (text != null) putExtra(EXTRA_TEXT, text)
                }
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao iniciar RadarForegroundService", e)
            }
        }

        /**
         * Silently does nothing while paused or closed, so callers cannot overwrite the paused
         * notification text.
         */
        fun update(context: Context, title: String, text: String) {
            if (isAppClosed(context) || isPaused(context)) return
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_UPDATE
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_TEXT, text)
                }
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao atualizar notificação", e)
            }
        }

        /**
         * Uses startService because the stop branch tears the service down and never calls
         * startForeground. Failures are logged.
         */
        fun stop(context: Context) {
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_STOP
                }
                context.startService(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao parar RadarForegroundService", e)
            }
        }

        /**
         * Constrói a notificação fixa do radar
         */
        fun buildNotification(
            context: Context,
            title: String,
            text: String,
            isPaused: Boolean
        ): Notification {
            val openIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Each PendingIntent in this builder uses its own request code (100 to 104) and
            // action, so FLAG_UPDATE_CURRENT never makes one overwrite another.
            val openPendingIntent = PendingIntent.getActivity(
                context, 100, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Intent para restauração automática se o usuário limpar as notificações (Swipe)
            val restoreIntent = Intent(context, RadarNotificationReceiver::class.java).apply {
                action = ACTION_RESTORE_NOTIFICATION
            }
            val restorePendingIntent = PendingIntent.getBroadcast(
                context, 104, restoreIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The subtext and color follow isPaused: amber and "Radar Pausado" when paused, green
            // and "Radar Keeta Online" when active.
            val builder = NotificationCompat.Builder(context, DeliveryCopilotApp.CHANNEL_RADAR_SERVICE)
                .setSmallIcon(R.drawable.ic_radar_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(if (isPaused) "Radar Pausado" else "Radar Keeta Online")
                .setContentIntent(openPendingIntent)
                .setDeleteIntent(restorePendingIntent) // Chama nosso recuperador se o usuário deslizar
                .setOngoing(true) // Notification fixa que não pode ser deslizada
                .setAutoCancel(false) // Não some quando clicado
                .setOnlyAlertOnce(true)
                .setColor(if (isPaused) 0xFFF59E0B.toInt() else 0xFF00E676.toInt())
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            // Botões de ação da notificação
            if (isPaused) {
                // Modo Pausado: Botão para Retomar
                val resumeIntent = Intent(context, RadarNotificationReceiver::class.java).apply {
                    action = ACTION_RESUME
                }
                // Only one of Resume or Pause is added, chosen by isPaused, so the first button
                // slot switches meaning with the state.
                val resumePendingIntent = PendingIntent.getBroadcast(
                    context, 101, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(android.R.drawable.ic_media_play, "Retomar", resumePendingIntent)
            } else {
                // Modo Ativo: Botão para Pausar temporariamente
                val pauseIntent = Intent(context, RadarNotificationReceiver::class.java).apply {
                    action = ACTION_PAUSE
                }
                val pausePendingIntent = PendingIntent.getBroadcast(
                    context, 102, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(android.R.drawable.ic_media_pause, "Pausar", pausePendingIntent)
            }

            // Modo Geral: Botão para Fechar/Desligar totalmente o App
            val closeIntent = Intent(context, RadarNotificationReceiver::class.java).apply {
                action = ACTION_CLOSE_APP
            }
            // The Close button is added in both states and goes to RadarNotificationReceiver with
            // ACTION_CLOSE_APP.
            val closePendingIntent = PendingIntent.getBroadcast(
                context, 103, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Fechar App", closePendingIntent)

            // The flags are ORed onto the built object, so they also apply when the notification
            // is posted with notify rather than startForeground.
            val builtNotification = builder.build()
            // Flags de trava legadas para dificultar a remoção da notificação
            builtNotification.flags = builtNotification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR or Notification.FLAG_FOREGROUND_SERVICE
            return builtNotification
        }

        /**
         * Restaura a notificação fixa após tentativa de Swipe
         */
        fun restoreNotification(context: Context) {
            // Gated only on closed, not on paused, because the restore branch rebuilds the paused
            // variant as well.
            if (isAppClosed(context)) return
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_RESTORE_NOTIFICATION
                }
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao restaurar notificação fixa", e)
            }
        }

        /**
         * Both flags are written before the intent is sent, so isPaused reads true at once even if
         * delivery fails. The pause branch does not call startForeground, hence startService.
         */
        fun pause(context: Context) {
            isRadarPaused = true
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_RADAR_PAUSED, true).apply()
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_PAUSE
                }
                context.startService(intent)
            } catch (e: Exception) {
            }
        }

        /**
         * Among the companion helpers, only resume clears the closed flag, which makes it the way
         * back after a close.
         */
        fun resume(context: Context) {
            setAppClosed(context, false)
            isRadarPaused = false
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_RADAR_PAUSED, false).apply()
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_RESUME
                }
                context.startService(intent)
            } catch (e: Exception) {
            }
        }

        /**
         * The status chip's switch: resumes a paused radar or pauses a running one, and returns
         * the new paused state.
         */
        fun togglePauseResume(context: Context): Boolean {
            // Example: stored paused true leads to resume() and returns false; otherwise pause()
            // runs and true is returned.
            return if (isPaused(context)) {
                resume(context)
                false
            } else {
                pause(context)
                true
            }
        }

        /**
         * Gated on the closed flag alone: after Close the service is not running, and this start
         * would bring it up without a notification. While paused it still sends.
         */
        fun triggerImmediateHeartbeat(context: Context) {
            if (isAppClosed(context)) return
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_IMMEDIATE_HEARTBEAT
                }
                // The send itself runs on serviceScope inside the ACTION_IMMEDIATE_HEARTBEAT
                // branch.
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Erro ao disparar heartbeat imediato: ${e.message}")
            }
        }

        /**
         * Encerra totalmente o aplicativo, o serviço e as notificações.
         */
        fun closeEntireApp(context: Context) {
            Log.i(TAG, "closeEntireApp acionado: encerrando aplicativo e limpando notificações.")
            // 1. Sinaliza Fechamento Total nas preferências e variáveis de memória
            setAppClosed(context, true)
            // setAppClosed has already stored KEY_APP_CLOSED; the edit below writes it again
            // together with the paused key.
            isRadarPaused = true
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putBoolean(KEY_RADAR_PAUSED, true)
                .putBoolean(KEY_APP_CLOSED, true)
                .apply()

            // 2. Desmonta os componentes de sobreposição flutuantes na tela
            try {
                // All four calls share one try, so an exception in an earlier hide skips the later
                // ones without any log.
                OverlayManager.hide()
                OverlayManager.hideWaitTimer()
                OverlayManager.hideDestinationHUD()
                OverlayManager.hideKitchenRatingBar()
            } catch (e: Exception) {
            }

            // 3. Cancela todas as notificações do app
            try {
                val nmService = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nmService?.cancel(NOTIFICATION_ID)
                // cancelAll removes every notification the app has posted, including the
                // accessibility warning, not only NOTIFICATION_ID.
                nmService?.cancelAll()
            } catch (e: Exception) {
            }

            // 4. Envia o comando de encerramento ao serviço
            try {
                val intent = Intent(context, RadarForegroundService::class.java).apply {
                    action = ACTION_CLOSE_APP
                }
                context.startService(intent)
            } catch (e: Exception) {
            }

            // 5. Proteção extra: para o serviço caso o onStartCommand falhe
            try {
                // Stopping the service leads to onDestroy, which cancels the loops, location
                // updates and notifications.
                context.stopService(Intent(context, RadarForegroundService::class.java))
            } catch (e: Exception) {
            }

            // 6. Encerra a instância da Activity principal
            MainActivity.closeAppInstance()
        }
    }

    /**
     * Kept so that startWatchdog and startPresenceHeartbeat can cancel an earlier loop before
     * launching a new one.
     */
    private var watchdogJob: Job? = null
    private var presenceHeartbeatJob: Job? = null
    /**
     * The scope uses a plain Job, so an uncaught exception in one launched coroutine cancels the
     * scope and the other loop with it. The heartbeat paths catch exceptions inside their bodies.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * Runs once per service instance before its first onStartCommand, so the loops start even when
     * the first command is a close that stops the service right away.
     */
    override fun onCreate() {
        super.onCreate()
        LocationRouteService.startLocationUpdates(applicationContext)
        startWatchdog()
        startPresenceHeartbeat()
    }

    /**
     * Edge-triggered by isAccessibilityAlertActive: it warns only on the active-to-lost change and
     * restores only on the lost-to-active change. Example: at 8 s, disabled with flag false sets
     * the flag and posts the warning; at 16 s, still disabled, nothing happens; at 24 s, enabled
     * and connected with flag true clears it and posts the normal notification.
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = serviceScope.launch {
            while (isActive) {
                // The delay comes first, so the first check runs 8 seconds after onCreate. While
                // paused or closed the loop keeps ticking but does nothing.
                delay(8000) // roda a cada 8 segundos
                if (isPaused(applicationContext) || isAppClosed(applicationContext)) {
                    continue
                }

                val isEnabled = AccessibilityHelper.isAccessibilityServiceEnabled(applicationContext)
                val isConnected = DeliveryAccessibilityService.isInstanceConnected

                if (isEnabled && isConnected) {
                    if (isAccessibilityAlertActive) {
                        isAccessibilityAlertActive = false
                        Log.i(TAG, "WATCHDOG: Acessibilidade restaurada com sucesso!")
                        // Restaura a notificação normal passivamente
                        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                        // Always posts the active variant, because paused and closed states were
                        // skipped above.
                        nm?.notify(NOTIFICATION_ID, buildNotification(
                            applicationContext,
                            "Radar do Motoboy • Ativo",
                            "Monitorando chamados da Keeta em tempo real",
                            false
                        ))
                    }
                } else {
                    if (!isAccessibilityAlertActive) {
                        isAccessibilityAlertActive = true
                        Log.w(TAG, "WATCHDOG: Acessibilidade desligada pelo Android! isEnabled=$isEnabled, isConnected=$isConnected")
                        triggerAccessibilityWarningNotification()
                    }
                }
            }
        }
    }

    /**
     * Sends at once and then every 25 seconds, since the delay follows the send. A failed send is
     * logged and the loop continues. The loop checks neither the paused nor the closed flag.
     */
    private fun startPresenceHeartbeat() {
        presenceHeartbeatJob?.cancel()
        presenceHeartbeatJob = serviceScope.launch {
            while (isActive) {
                try {
                    sendBackgroundHeartbeat()
                } catch (e: Exception) {
                    Log.w(TAG, "Falha no envio de heartbeat em segundo plano: ${e.message}")
                }
                delay(25000) // envia a cada 25 segundos
            }
        }
    }

    /**
     * Reads ghost mode, location, delivery state and wait timer fresh on each call, so the loop
     * and the immediate heartbeat send the same kind of snapshot.
     */
    private suspend fun sendBackgroundHeartbeat() {
        val appContext = applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isGhost = prefs.getBoolean("radar_ghost_mode", false)
        val pos = LocationRouteService.getLastKnownLocation(appContext) ?: return
        // A fix at exactly (0.0, 0.0) is treated as no location and nothing is sent.
        if (pos.latitude == 0.0 && pos.longitude == 0.0) return

        val state = DeliveryStateMachine.globalState.value
        val globalName = DeliveryStateMachine.globalStoreName.value
        // Fallback order is the active_delivery_store preference, then last_waited_store, then an
        // empty string. The state machine's name wins whenever it is not blank.
        val savedName = prefs.getString("active_delivery_store", null) ?: prefs.getString("last_waited_store", "") ?: ""
        val storeName = if (!globalName.isNullOrBlank()) globalName else savedName

        val startWaitTimestamp = prefs.getLong("active_wait_timer_start", 0L)
        val isWaiting = (state == AppDeliveryState.ARRIVED_AT_RESTAURANT)
        // Whole minutes since the timer start, with at least 1 while waiting. Example: 150000 ms
        // elapsed gives 2, and 30000 ms gives 0, which is raised to 1. With no timer or when not
        // waiting the value is 0.
        val waitMinutes = if (startWaitTimestamp > 0L && isWaiting) {
            val elapsed = System.currentTimeMillis() - startWaitTimestamp
            (elapsed / 60000L).toInt().coerceAtLeast(1)
        } else 0

        // A store name is sent only while waiting at the restaurant and only when it is not a
        // generic label. Example: "Estabelecimento Keeta 12" is sent as null.
        val finalStore = if (isWaiting && !storeName.isNullOrBlank() &&
            !storeName.equals("Restaurante", ignoreCase = true) &&
            !storeName.startsWith("Estabelecimento Keeta", ignoreCase = true) &&
            !storeName.contains("Go to Delivery", ignoreCase = true)
        ) {
            storeName
        } else {
            null
        }

        // Maps the delivery state to the server's status string: accepted and going map to
        // GOING_TO_RESTAURANT, arrived maps to WAITING_STORE, picked up and in delivery map to
        // DELIVERING, and every other state maps to AVAILABLE.
        val statusStr = when (state) {
            AppDeliveryState.ACCEPTED,
            AppDeliveryState.GOING_TO_RESTAURANT -> "GOING_TO_RESTAURANT"
            AppDeliveryState.ARRIVED_AT_RESTAURANT -> "WAITING_STORE"
            AppDeliveryState.PICKED_UP,
            AppDeliveryState.IN_DELIVERY -> "DELIVERING"
            else -> "AVAILABLE"
        }

        // Arguments are positional. waitMinutes is already 0 when not waiting, so the conditional
        // here gives the same value.
        val request = CourierHeartbeatRequest(
            pos.latitude,
            pos.longitude,
            finalStore,
            if (isWaiting) waitMinutes else 0,
            statusStr,
            isGhost
        )

        // The response is not inspected; an exception here reaches the caller's catch and is
        // logged there.
        ApiClient.api.sendPresenceHeartbeat(request)
        Log.d(TAG, "📡 Heartbeat background enviado: status=$statusStr, store=$finalStore, lat=${pos.latitude}, lng=${pos.longitude}")
    }

    /**
     * Checked again here because ACTION_ACCESSIBILITY_ALERT calls this directly, not only the
     * watchdog. The warning replaces the fixed notification under the same ID and has no Pause,
     * Close or delete-restore action.
     */
    private fun triggerAccessibilityWarningNotification() {
        if (isAppClosed(this) || isPaused(this)) return

        try {
            val settingsIntent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 999 keeps this settings PendingIntent separate from the notification's
            // 100 to 104.
            val pendingIntent = PendingIntent.getActivity(
                this,
                999,
                settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alertNotification = NotificationCompat.Builder(this, DeliveryCopilotApp.CHANNEL_RADAR_SERVICE)
                .setSmallIcon(R.drawable.ic_radar_notification)
                .setContentTitle("Acessibilidade Desativada!")
                .setContentText("O Radar parou de ler a Keeta. Toque aqui para religar agora!")
                .setSubText("Atenção • Radar Parado")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setColor(0xFFFF2A4B.toInt())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_menu_manage, "Religar Acessibilidade", pendingIntent)
                .build()

            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.notify(NOTIFICATION_ID, alertNotification)

            // Vibração curta de aviso
            triggerWarningVibration()

        } catch (e: Exception) {
            Log.e(TAG, "Falha ao disparar notificação de aviso de acessibilidade", e)
        }
    }

    /**
     * A 250 ms one-shot buzz. From Android S it uses VibratorManager's default vibrator, and on
     * older versions the Vibrator service. Failures are ignored.
     */
    private fun triggerWarningVibration() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val v = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                v?.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The control actions below return without calling startForeground, except
     * ACTION_RESTORE_NOTIFICATION and the accessibility alert and restore: the notify helpers send
     * these with startForegroundService, also while the service is not running. The fall-through
     * path after the when block calls it too.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Used below to persist paused and closed changes made by the command branches.
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Processa comandos de controle do receptor de Broadcast e encerramento de serviço
        when (intent?.action) {
            // A pause that arrives after a close tears everything down instead of showing the
            // paused notification. Otherwise the paused notification is posted with notify, not
            // startForeground.
            ACTION_PAUSE -> {
                if (isAppClosed(this)) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    nm?.cancel(NOTIFICATION_ID)
                    nm?.cancelAll()
                    stopSelf()
                    return START_NOT_STICKY
                }
                isRadarPaused = true
                prefs.edit().putBoolean(KEY_RADAR_PAUSED, true).apply()
                val pauseTitle = "Radar do Motoboy • Pausado"
                val pauseText = "Captura suspensa (toque em Iniciar para retomar)"
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.notify(NOTIFICATION_ID, buildNotification(this, pauseTitle, pauseText, true))
                return START_STICKY
            }
            // Clears the closed flag too, so Resume from the notification reopens a closed app,
            // mirroring the companion resume.
            ACTION_RESUME -> {
                setAppClosed(this, false)
                isRadarPaused = false
                // The normal notification replaces any accessibility warning, so the watchdog may
                // warn again.
                isAccessibilityAlertActive = false
                prefs.edit().putBoolean(KEY_RADAR_PAUSED, false).apply()
                val resumeTitle = "Radar do Motoboy • Ativo"
                val resumeText = "Monitorando chamados da Keeta em tempo real"
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.notify(NOTIFICATION_ID, buildNotification(this, resumeTitle, resumeText, false))
                return START_STICKY
            }
            // Stop and close share one branch, so a plain stop also leaves the app marked closed
            // and paused until a resume.
            ACTION_CLOSE_APP, ACTION_STOP -> {
                Log.i(TAG, "Encerrando todos os serviços e fechando o aplicativo de forma limpa.")
                setAppClosed(this, true)
                isRadarPaused = true
                prefs.edit()
                    .putBoolean(KEY_RADAR_PAUSED, true)
                    .putBoolean(KEY_APP_CLOSED, true)
                    .apply()
                
                try {
                    OverlayManager.hide()
                    OverlayManager.hideWaitTimer()
                    OverlayManager.hideDestinationHUD()
                    OverlayManager.hideKitchenRatingBar()
                } catch (e: Exception) {
                }

                stopForeground(STOP_FOREGROUND_REMOVE)
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.cancel(NOTIFICATION_ID)
                nm?.cancelAll()

                // Aciona o fechamento da UI principal e encerra o serviço
                MainActivity.closeAppInstance()
                stopSelf()
                return START_NOT_STICKY
            }
            // Reached from a swipe through RadarNotificationReceiver, which goes through
            // restoreNotification's startForegroundService, so this branch must call
            // startForeground.
            ACTION_RESTORE_NOTIFICATION -> {
                // Se o usuário tentou dar swipe e o receptor disparou a restauração,
                // recriamos a notificação de forma imediata.
                if (isAppClosed(this)) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Reads only the stored key, not the OR in isPaused, and overwrites the in-memory
                // flag with it.
                isRadarPaused = prefs.getBoolean(KEY_RADAR_PAUSED, false)
                val restoreTitle = if (isRadarPaused) "Radar do Motoboy • Pausado" else "Radar do Motoboy • Ativo"
                val restoreText = if (isRadarPaused) "Captura suspensa (toque em Iniciar para retomar)" else "Monitorando chamados da Keeta em tempo real"
                
                val finalNotification = buildNotification(this, restoreTitle, restoreText, isRadarPaused)
                
                // From Q the typed startForeground overload is used; earlier versions take the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, finalNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(NOTIFICATION_ID, finalNotification)
                }
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // Posts the same notification again through notify after startForeground,
                // re-showing it in the shade after the swipe.
                nm?.notify(NOTIFICATION_ID, finalNotification)
                return START_STICKY
            }
            // startForeground first runs with the normal notification to meet the
            // startForegroundService requirement. The warning then replaces it under the same ID.
            ACTION_ACCESSIBILITY_ALERT -> {
                if (isAppClosed(this) || isPaused(this)) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                isAccessibilityAlertActive = true
                // ServiceCompat chooses the startForeground overload that fits the running API
                // level.
                ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(this, "Radar do Motoboy • Ativo", "Monitorando chamados da Keeta em tempo real", false), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                triggerAccessibilityWarningNotification()
                return START_STICKY
            }
            ACTION_ACCESSIBILITY_RESTORED -> {
                if (isAppClosed(this) || isPaused(this)) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Clearing the flag lets the watchdog warn again on the next loss of
                // accessibility.
                isAccessibilityAlertActive = false
                val restoredTitle = "Radar do Motoboy • Ativo"
                val restoredText = "Monitorando chamados da Keeta em tempo real"
                val restoredNotification = buildNotification(this, restoredTitle, restoredText, false)
                ServiceCompat.startForeground(this, NOTIFICATION_ID, restoredNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.notify(NOTIFICATION_ID, restoredNotification)
                return START_STICKY
            }
            ACTION_IMMEDIATE_HEARTBEAT -> {
                // A one-off send beside the 25-second loop; the two may run at the same moment.
                serviceScope.launch {
                    try {
                        sendBackgroundHeartbeat()
                    } catch (e: Exception) {
                        Log.w(TAG, "Falha ao enviar heartbeat imediato: ${e.message}")
                    }
                }
                return START_STICKY
            }
        }

        // The fall-through path serves ACTION_START, ACTION_UPDATE, unknown actions and the null
        // intent of a sticky restart. If the app is closed, it tears down instead.
        if (isAppClosed(this)) {
            Log.i(TAG, "onStartCommand: App está marcado como fechado. Cancelando serviço.")
            stopForeground(STOP_FOREGROUND_REMOVE)
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.cancel(NOTIFICATION_ID)
            nm?.cancelAll()
            stopSelf()
            return START_NOT_STICKY
        }

        // Refreshes the in-memory flag from storage, which matters after a sticky restart in a new
        // process.
        isRadarPaused = prefs.getBoolean(KEY_RADAR_PAUSED, false)
        
        // Extras win over the defaults. Example: an update with title "X" shows "X"; a null intent
        // shows the title for the stored paused state.
        val title = intent?.getStringExtra(EXTRA_TITLE)
            ?: if (isRadarPaused) "Radar do Motoboy • Pausado" else "Radar do Motoboy • Ativo"
        val text = intent?.getStringExtra(EXTRA_TEXT)
            ?: if (isRadarPaused) "Captura suspensa (toque em Iniciar para retomar)" else "Monitorando chamados da Keeta em tempo real"

        val notification = buildNotification(this, title, text, isRadarPaused)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // START_STICKY lets the system recreate the service after it is killed, which arrives here
        // with a null intent.
        return START_STICKY
    }

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling serviceScope is final for this instance; a recreated service builds a new scope
     * and new loops in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocationRouteService.stopLocationUpdates(applicationContext)
        watchdogJob?.cancel()
        presenceHeartbeatJob?.cancel()
        serviceScope.cancel()
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.cancel(NOTIFICATION_ID)
            // cancelAll also removes the accessibility warning and any other notification the app
            // has posted.
            nm?.cancelAll()
        } catch (e: Exception) {}
    }
}
