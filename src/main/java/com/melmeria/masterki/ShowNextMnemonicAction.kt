/*
 * Wraps the view model's next-mnemonic call as a no-argument callback.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class ShowNextMnemonicAction(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.showNextMnemonic()
}
