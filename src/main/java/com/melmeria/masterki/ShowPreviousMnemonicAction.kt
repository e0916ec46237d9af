/*
 * Wraps the view model's previous-mnemonic call as a no-argument callback.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class ShowPreviousMnemonicAction(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.showPreviousMnemonic()
}
