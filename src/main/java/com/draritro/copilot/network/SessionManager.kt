/*
 * Keeps the login session, a cached subscription status and a permanent installation ID in
 * SharedPreferences, holding the token and installation ID in memory once read. init should run
 * first so that calls made without a context can fall back to the application context. Before
 * that, getInstallationId returns an empty string and getToken returns only what saveSession
 * cached. Session and subscription keys share one file and are wiped together by clearSession. The
 * installation ID lives in a separate file and survives logout.
 */
package com.draritro.copilot.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.util.UUID

object SessionManager {
    /**
     * Keys of the session file; clearSession removes every one of them.
     */
    private const val PREF_NAME = "delivery_copilot_session"
    private const val KEY_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_EMAIL = "user_email"
    private const val KEY_FULL_NAME = "user_full_name"
    private const val KEY_INSTALLATION_ID = "installation_id"
    
    // Keys para persistir a assinatura em cache
    private const val KEY_SUB_ACTIVE = "sub_active"
    /**
     * Subscription keys live in the same session file, so logging out also resets the cached plan.
     */
    private const val KEY_SUB_PLAN_TYPE = "sub_plan_type"
    private const val KEY_SUB_DAYS = "sub_days"
    private const val KEY_SUB_HOURS = "sub_hours"

    // Preferências do ID permanente do dispositivo
    private const val PREF_DEVICE = "delivery_device_permanent_id"
    /**
     * This key lives in its own file, which clearSession never edits.
     */
    private const val KEY_PERMANENT_DEVICE_ID = "permanent_device_id"

    /**
     * getToken returns cachedToken without rechecking preferences while it is non-null; only
     * clearSession resets it.
     */
    private var cachedToken: String? = null
    /**
     * This is only ever assigned a non-blank ID.
     */
    private var cachedInstallationId: String? = null
    private var appContext: Context? = null
    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    private var onSessionRevokedListener: (() -> Unit)? = null

    fun init(context: Context) {
        // Stores the application context rather than the one passed in, so this long-lived object
        // holds no Activity.
        appContext = context.applicationContext
        // Inicializar ID de instalação logo no boot
        getInstallationId(appContext)
    }

    fun setOnSessionRevokedListener(listener: () -> Unit) {
        onSessionRevokedListener = listener
    }

    fun notifySessionRevoked() {
        // If init never ran, the stored session is left as is, but the listener still fires.
        appContext?.let { clearSession(it) }
        // Posting to the main looper lets a network thread trigger this while the listener runs on
        // the main thread.
        Handler(Looper.getMainLooper()).post {
            onSessionRevokedListener?.invoke()
        }
    }

    /**
     * ID de instalação permanente, independente do login.
     * Armazenado nas preferências do dispositivo, com cache em memória.
     */
    fun getInstallationId(context: Context? = null): String {
        // Once cached, preferences are skipped and any context passed in is ignored.
        cachedInstallationId?.let { cached ->
            if (cached.isNotBlank()) return cached
        }

        // With no context at all, nothing is cached, so a later call with a context can still
        // resolve the ID.
        val ctx = context ?: appContext ?: return ""
        val devicePrefs = ctx.getSharedPreferences(PREF_DEVICE, Context.MODE_PRIVATE)
        
        // Tentar recuperar do armazenamento físico
        var id = devicePrefs.getString(KEY_PERMANENT_DEVICE_ID, null)
        
        // A new ID is generated only when none is stored, so the first one persists for as long as
        // the device file does.
        if (id.isNullOrBlank()) {
            // Obter Android ID oficial
            val androidId = try {
                // Any failure reading ANDROID_ID counts as no ID and leads to the random UUID.
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                null
            }
            
            // A blank ANDROID_ID, or one equal to this fixed value, gives way to a random UUID.
            // Either way the ID starts with dev_.
            id = if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
                "dev_$androidId"
            } else {
                "dev_${UUID.randomUUID()}"
            }
            
            // Persistir permanentemente no dispositivo
            devicePrefs.edit().putString(KEY_PERMANENT_DEVICE_ID, id).apply()
        }
        
        cachedInstallationId = id
        // Here id is either a non-blank stored value or one just assigned, so the !! cannot throw.
        return id!!
    }

    fun saveSession(context: Context, auth: AuthResponse) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Setting the token in memory first lets getToken see it before apply() finishes writing
        // to disk.
        cachedToken = auth.accessToken
        prefs.edit().apply {
            putString(KEY_TOKEN, auth.accessToken)
            putString(KEY_REFRESH_TOKEN, auth.refreshToken)
            putString(KEY_USER_ID, auth.userId)
            putString(KEY_EMAIL, auth.email)
            putString(KEY_FULL_NAME, auth.fullName)
            apply()
        }
    }

    fun getToken(context: Context? = null): String? {
        // A cached empty token is returned too; while no token is stored, every call rereads
        // preferences.
        if (cachedToken != null) return cachedToken
        val ctx = context ?: appContext
        if (ctx != null) {
            val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            cachedToken = prefs.getString(KEY_TOKEN, null)
        }
        return cachedToken
    }

    fun isLoggedIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null)
        // Reads preferences directly, and a blank token counts as logged out.
        return !token.isNullOrBlank()
    }

    fun getUserEmail(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_EMAIL, "") ?: ""
    }

    fun getUserFullName(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Falls back to "Piloto" when no name is stored.
        return prefs.getString(KEY_FULL_NAME, "Piloto") ?: "Piloto"
    }

    /**
     * Afterwards, isSubscriptionActive returns false and the plan type reads back as FREE.
     */
    fun clearSession(context: Context) {
        cachedToken = null
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            remove(KEY_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_EMAIL)
            remove(KEY_FULL_NAME)
            remove(KEY_SUB_ACTIVE)
            remove(KEY_SUB_PLAN_TYPE)
            remove(KEY_SUB_DAYS)
            remove(KEY_SUB_HOURS)
            apply()
        }
    }

    fun saveSubscriptionStatus(context: Context, status: SubscriptionStatusDto) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putBoolean(KEY_SUB_ACTIVE, status.isActive)
            putString(KEY_SUB_PLAN_TYPE, status.planType)
            putInt(KEY_SUB_DAYS, status.daysRemaining)
            putInt(KEY_SUB_HOURS, status.hoursRemaining)
            apply()
        }
    }

    fun isSubscriptionActive(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Returns false until saveSubscriptionStatus has run.
        return prefs.getBoolean(KEY_SUB_ACTIVE, false)
    }

    fun getSubscriptionPlanType(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SUB_PLAN_TYPE, "FREE") ?: "FREE"
    }

    fun getSubscriptionDaysRemaining(context: Context): Int {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val days = prefs.getInt(KEY_SUB_DAYS, 0)
        val planType = prefs.getString(KEY_SUB_PLAN_TYPE, "FREE") ?: "FREE"
        
        // Se o valor salvo for > 30 dias e o plano não for anual, retorna 0.
        return if (days > 30 && !planType.contains("ANNUAL", ignoreCase = true) && !planType.contains("ANUAL", ignoreCase = true)) {
            0
        } else {
            days
        }
    }
}
