/*
 * Wraps a ComposerViewModel as a (Long) -> Unit; each deck id goes unchanged to
 * toggleAppBlockingDeck.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class ToggleAppBlockingDeckRef(
    private val viewModel: ComposerViewModel,
) : (Long) -> Unit {
    override fun invoke(deckId: Long) = viewModel.toggleAppBlockingDeck(deckId)
}
