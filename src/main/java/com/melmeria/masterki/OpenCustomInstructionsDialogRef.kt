/*
 * Wraps a ComposerViewModel as a no-argument function; every invocation calls
 * openCustomInstructionsDialog on it.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class OpenCustomInstructionsDialogRef(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.openCustomInstructionsDialog()
}
