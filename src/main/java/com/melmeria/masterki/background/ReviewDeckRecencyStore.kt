/*
 * Stores a last-opened timestamp for each deck under its own preference key and uses those
 * timestamps to sort deck lists newest first.
 */
package com.melmeria.masterki.background

import android.content.Context
import com.melmeria.masterki.anki.ReviewDeckOption

class ReviewDeckRecencyStore(appContext: Context) : ReviewDeckRecencyDataSource {

    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A deck that was never opened reads 0 and sinks to the end, and ties fall back to
     * case-insensitive name order, so unopened "beta" comes before unopened "Zeta".
     */
    override fun sort(decks: List<ReviewDeckOption>): List<ReviewDeckOption> {
        return decks.sortedWith(
            compareByDescending<ReviewDeckOption> { prefs.getLong(prefKey(it), 0L) }
                .thenBy { it.name.lowercase() },
        )
    }

    /**
     * Uses wall-clock time, so the ordering follows the device clock.
     */
    override fun markOpened(deckId: Long) {
        prefs.edit()
            .putLong(prefKey(deckId), System.currentTimeMillis())
            .apply()
    }

    /**
     * Lets the comparator build the key straight from a deck, giving the same string as the
     * id-based form used by markOpened.
     */
    private fun prefKey(deck: ReviewDeckOption): String = prefKey(deck.id)

    private fun prefKey(deckId: Long): String = "deck_last_opened_$deckId"

    companion object {
        private const val PREFS_NAME = "review_deck_recency"
    }
}
