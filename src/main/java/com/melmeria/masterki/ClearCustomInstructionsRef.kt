/*
 * Wraps a ComposerViewModel as a no-argument function that calls clearCustomInstructions on every
 * invocation.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class ClearCustomInstructionsRef(
    private val viewModel: ComposerViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearCustomInstructions()
}
