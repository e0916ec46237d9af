/*
 * Persists the app-blocking settings (the enabled flag, the selected deck ids and the blocked
 * package names) in a private SharedPreferences file. Each getter reads on demand with a false or
 * empty default. Each setter writes through apply, which updates memory at once and saves to disk
 * later.
 */
package com.melmeria.masterki.appblocking

import android.content.Context
import android.content.SharedPreferences

class AppBlockingStore(appContext: Context) : AppBlockingSettingsDataSource {
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun isEnabled(): Boolean {
        return prefs.getBoolean(KEY_ENABLED, false)
    }

    override fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    override fun getSelectedDeckIds(): Set<Long> {
        // Deck ids are stored as strings; entries that fail to parse are skipped.
        return prefs
            .getStringSet(KEY_SELECTED_DECK_IDS, emptySet())
            .orEmpty()
            .mapNotNull { it.toLongOrNull() }
            .toSet()
    }

    /**
     * Longs are written as decimal strings because SharedPreferences stores only string sets; for
     * example, 42L becomes "42" and is parsed back on read.
     */
    override fun setSelectedDeckIds(deckIds: Set<Long>) {
        prefs
            .edit()
            .putStringSet(KEY_SELECTED_DECK_IDS, deckIds.map { it.toString() }.toSet())
            .apply()
    }

    /**
     * A missing key yields the empty default, and orEmpty also turns a null result into an empty
     * set.
     */
    override fun getBlockedPackages(): Set<String> {
        return prefs.getStringSet(KEY_BLOCKED_PACKAGES, emptySet()).orEmpty()
    }

    override fun setBlockedPackages(packages: Set<String>) {
        prefs.edit().putStringSet(KEY_BLOCKED_PACKAGES, packages).apply()
    }

    /**
     * Changing any of these names leaves values saved under the old name unread.
     */
    companion object {
        private const val PREFS_NAME = "app_blocking_settings"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_SELECTED_DECK_IDS = "selected_deck_ids"
        private const val KEY_BLOCKED_PACKAGES = "blocked_packages"
    }
}
