/*
 * Wraps a ComposerViewModel as a (String) -> Unit; each value goes unchanged to
 * saveCustomInstructions.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class SaveCustomInstructionsRef(
    private val viewModel: ComposerViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.saveCustomInstructions(value)
}
