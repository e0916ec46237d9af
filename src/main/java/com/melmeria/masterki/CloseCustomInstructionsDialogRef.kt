/*
 * Wraps a ComposerViewModel as a no-argument function; every invocation calls
 * closeCustomInstructionsDialog on it.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class CloseCustomInstructionsDialogRef(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeCustomInstructionsDialog()
}
