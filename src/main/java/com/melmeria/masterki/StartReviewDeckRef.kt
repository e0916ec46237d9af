/*
 * Wraps a ComposerViewModel as a (Long) -> Unit that passes each deck id to startReviewDeck.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class StartReviewDeckRef(private val viewModel: ComposerViewModel) : (Long) -> Unit {
    override fun invoke(deckId: Long) = viewModel.startReviewDeck(deckId)
}
