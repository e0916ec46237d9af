/*
 * Persists the chosen theme mode string in private shared preferences, falling back to light when
 * none is stored.
 */
package com.melmeria.masterki.ui

import android.content.Context

class ThemePreferenceStore(context: Context) {
    private val prefs = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)

    fun getThemeMode(): String {
        // Any stored string is returned as is, even one outside the three mode constants.
        return prefs.getString(KEY_THEME_MODE, MODE_LIGHT) ?: MODE_LIGHT
    }

    fun setThemeMode(value: String) {
        // apply() writes to disk in the background, but later reads see the new value at once.
        prefs.edit().putString(KEY_THEME_MODE, value).apply()
    }

    companion object {
        const val MODE_SYSTEM = "system"
        const val MODE_LIGHT = "light"
        const val MODE_DARK = "dark"
        private const val KEY_THEME_MODE = "theme_mode_v2"
    }
}
