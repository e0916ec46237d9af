/*
 * Keeps a single deck id in its own private preferences file and writes it asynchronously with
 * apply.
 */
package com.melmeria.masterki.background

import android.content.Context

class PreferredDeckStore(appContext: Context) : PreferredDeckDataSource {

    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun get(): Long? {
        // -1 marks "nothing stored", and any negative stored value also reads as null, so set(-5)
        // later returns null from get.
        val value = prefs.getLong(KEY_DECK_ID, -1L)
        return if (value >= 0L) value else null
    }

    override fun set(deckId: Long) {
        prefs.edit().putLong(KEY_DECK_ID, deckId).apply()
    }

    companion object {
        private const val PREFS_NAME = "preferred_deck"
        private const val KEY_DECK_ID = "selected_deck_id"
    }
}
