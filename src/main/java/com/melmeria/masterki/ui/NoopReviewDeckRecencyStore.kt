/*
 * Supplies a deck-recency store that keeps no history: sort returns the list unchanged and
 * markOpened is ignored.
 */
package com.melmeria.masterki.ui

import com.melmeria.masterki.anki.ReviewDeckOption
import com.melmeria.masterki.background.ReviewDeckRecencyDataSource

internal object NoopReviewDeckRecencyStore : ReviewDeckRecencyDataSource {
    override fun sort(decks: List<ReviewDeckOption>): List<ReviewDeckOption> = decks

    override fun markOpened(deckId: Long) = Unit
}
