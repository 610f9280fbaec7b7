package com.draritro.copilot

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import com.draritro.copilot.features.auth.AuthScreen
import com.draritro.copilot.network.SessionManager

/**
 * What MainActivity shows: the auth screen while logged out, the main scaffold while logged in,
 * and the update dialog over either when the update check asks for it. A session revoked by the
 * backend (DEVICE_REVOKED) brings the auth screen back.
 */
@Composable
fun MainContent(activity: MainActivity, isLoggedInState: MutableState<Boolean>, context: Context) {
    DisposableEffect(Unit) {
        SessionManager.setOnSessionRevokedListener { isLoggedInState.value = false }
        onDispose { }
    }

    if (isLoggedInState.value) {
        MainAppScaffold(onLogout = {
            SessionManager.clearSession(context)
            isLoggedInState.value = false
        })
    } else {
        AuthScreen(onAuthSuccess = { isLoggedInState.value = true })
    }

    activity.updateRequiredInfo?.let { info ->
        InAppUpdateDialog(info = info, onDismiss = { activity.updateRequiredInfo = null })
    }
}
