/*
 * Keeps an AnkiWeb username and password in an app-private SharedPreferences file, reading and
 * writing the stored values on every property access.
 */
package com.melmeria.masterki.anki

import android.content.Context
import android.content.SharedPreferences

class AnkiWebCredentialStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ankiweb_credentials", Context.MODE_PRIVATE)

    /**
     * An unset key reads as an empty string, so callers never see null.
     */
    var username: String
        get() = prefs.getString(KEY_USERNAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    var password: String
        get() = prefs.getString(KEY_PASSWORD, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PASSWORD, value).apply()

    /**
     * Whitespace-only values count as missing.
     */
    val hasCredentials: Boolean
        get() = username.isNotBlank() && password.isNotBlank()

    /**
     * Both keys are removed in one batched edit.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .apply()
    }

    companion object {
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
    }
}
