/*
 * Persists the signed-in session, the instance chosen for it, and a set of app settings and cached
 * update-check results in one private SharedPreferences file. Every property reads straight from
 * the preferences on each get. Every property writes its key with apply(), which updates the
 * in-memory copy at once and writes to disk in the background. Instances come only from create().
 */
package com.obvifen.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The stored session and app settings, kept in SharedPreferences (safe to read from worker
 * threads).
 */
class TokenStore private constructor(private val prefs: SharedPreferences) {

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /**
     * getLong cannot report absence, so contains() decides: a missing key reads as null rather
     * than 0, and setting null removes the key.
     */
    var instanceId: Long?
        get() = if (prefs.contains(KEY_INSTANCE)) prefs.getLong(KEY_INSTANCE, 0) else null
        set(value) = prefs.edit().apply { if (value == null) remove(KEY_INSTANCE) else putLong(KEY_INSTANCE, value) }.apply()

    var failClosed: Boolean
        get() = prefs.getBoolean(KEY_FAIL_CLOSED, false)
        set(value) = prefs.edit().putBoolean(KEY_FAIL_CLOSED, value).apply()

    /**
     * Stored as the constant's name; when the key is missing the getter falls back to NONE.
     */
    var lastStopReason: StopReason
        get() = StopReason.valueOf(prefs.getString(KEY_STOP_REASON, null) ?: StopReason.NONE.name)
        set(value) = prefs.edit().putString(KEY_STOP_REASON, value.name).apply()

    var vpnDesired: Boolean
        get() = prefs.getBoolean(KEY_VPN_DESIRED, false)
        set(value) = prefs.edit().putBoolean(KEY_VPN_DESIRED, value).apply()

    /**
     * Reads 0 until a check has been recorded.
     */
    var updateLastCheckMs: Long
        get() = prefs.getLong(KEY_UPDATE_LAST_CHECK, 0L)
        set(value) = prefs.edit().putLong(KEY_UPDATE_LAST_CHECK, value).apply()

    var updateVersionCode: Int
        get() = prefs.getInt(KEY_UPDATE_CODE, 0)
        set(value) = prefs.edit().putInt(KEY_UPDATE_CODE, value).apply()

    var updateVersionName: String?
        get() = prefs.getString(KEY_UPDATE_NAME, null)
        set(value) = prefs.edit().putString(KEY_UPDATE_NAME, value).apply()

    var updateUrl: String?
        get() = prefs.getString(KEY_UPDATE_URL, null)
        set(value) = prefs.edit().putString(KEY_UPDATE_URL, value).apply()

    /** Ends the session: drops the token and the chosen instance; settings such as failClosed stay. */
    fun clearSession() {
        // Both removals share one editor, so they land in a single apply.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_INSTANCE).apply()
    }

    companion object {
        private const val PREFS = "obvifen_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_INSTANCE = "instance_id"
        private const val KEY_FAIL_CLOSED = "fail_closed"
        private const val KEY_STOP_REASON = "last_stop_reason"
        private const val KEY_VPN_DESIRED = "vpn_desired"
        private const val KEY_UPDATE_LAST_CHECK = "update_last_check_ms"
        private const val KEY_UPDATE_CODE = "update_version_code"
        private const val KEY_UPDATE_NAME = "update_version_name"
        private const val KEY_UPDATE_URL = "update_url"

        /**
         * Every call opens the same named file in private mode, so separate TokenStore objects see
         * the same values.
         */
        fun create(context: Context): TokenStore =
            TokenStore(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}
