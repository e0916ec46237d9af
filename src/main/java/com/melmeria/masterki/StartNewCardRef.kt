/*
 * Wraps a ComposerViewModel as a no-argument function that calls startNewCard each time.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class StartNewCardRef(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.startNewCard()
}
