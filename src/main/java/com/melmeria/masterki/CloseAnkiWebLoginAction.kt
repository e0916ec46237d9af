/*
 * Exposes the view model's AnkiWeb login close call as a no-argument callback.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class CloseAnkiWebLoginAction(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeAnkiWebLogin()
}
