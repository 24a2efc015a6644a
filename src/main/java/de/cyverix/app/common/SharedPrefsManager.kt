/*
 * Keeps app-wide flags and counters in the app preferences file, under each Key's enum name, typed
 * by the value written.
 */
package de.cyverix.app.common

import android.content.Context

/** App-wide settings in SharedPreferences. */
object SharedPrefsManager {
    enum class Key {
        NOTIFICATION_PERMISSION_ATTEMPTS,
        ANALYTICS_ENABLED,
        CRASHLYTICS_ENABLED,
        APP_ENVIRONMENT,
        FIRST_LAUNCH_TUTORIAL_ENABLED
    }

    private fun prefs(context: Context) = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Reads the raw stored value and casts it to T without a check; a missing key gives default,
     * so callers must ask with the type that set wrote.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(context: Context, key: Key, default: T): T? = prefs(context).all[key.name] as T? ?: default

    /**
     * Int and Boolean keep their type, and anything else is stored as its toString, so it must be
     * read back as a String.
     */
    fun set(context: Context, key: Key, value: Any) = prefs(context).edit().apply {
        when (value) {
            is Int -> putInt(key.name, value)
            is Boolean -> putBoolean(key.name, value)
            else -> putString(key.name, value.toString())
        }
    }.apply()

    fun getNotificationPermissionAttempts(context: Context) =
        get(context, Key.NOTIFICATION_PERMISSION_ATTEMPTS, 0) ?: 0

    /**
     * Reads and then writes, so each call adds one; for example, a stored 1 becomes 2.
     */
    fun addNotificationPermissionAttempt(context: Context) =
        set(context, Key.NOTIFICATION_PERMISSION_ATTEMPTS, getNotificationPermissionAttempts(context) + 1)

    /**
     * These setters store true; nothing in this object sets either flag back to false.
     */
    fun setAnalyticsEnabled(context: Context) = set(context, Key.ANALYTICS_ENABLED, true)

    fun setCrashlyticsEnabled(context: Context) = set(context, Key.CRASHLYTICS_ENABLED, true)

    /** "STAGE", "TEST", or null for production. */
    fun getAppEnvironment(context: Context) = get<String?>(context, Key.APP_ENVIRONMENT, null)
}
