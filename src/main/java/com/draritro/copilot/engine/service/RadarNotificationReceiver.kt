/*
 * Turns taps on the radar's persistent notification into calls on RadarForegroundService, picking
 * the call from the intent's action string. Each matched action is logged and then handled by one
 * or two static methods of that service.
 */
package com.draritro.copilot.engine.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * RadarNotificationReceiver
 *
 * Recebe as actions da notificação fixa do radar.
 */
class RadarNotificationReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "RadarNotifReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // An intent that is null or has no action is ignored before anything is logged.
        val action = intent?.action ?: return
        Log.i(TAG, "Ação recebida da notificação: $action")

        // Any action not listed here is logged and then ignored.
        when (action) {
            RadarForegroundService.ACTION_RESTORE_NOTIFICATION -> {
                Log.i(TAG, "Tentativa de fechar/deslizar notificação detectada. Restaurando notificação fixa.")
                RadarForegroundService.restoreNotification(context)
            }
            RadarForegroundService.ACTION_CLOSE_APP -> {
                Log.i(TAG, "Fechar App acionado via notificação.")
                RadarForegroundService.closeEntireApp(context)
            }
            RadarForegroundService.ACTION_PAUSE -> {
                Log.i(TAG, "Pausar Radar acionado via notificação.")
                RadarForegroundService.pause(context)
            }
            RadarForegroundService.ACTION_RESUME -> {
                Log.i(TAG, "Retomar Radar acionado via notificação.")
                // The closed flag is set to false first, so it is already cleared when resume
                // runs.
                RadarForegroundService.setAppClosed(context, false)
                RadarForegroundService.resume(context)
            }
        }
    }
}
