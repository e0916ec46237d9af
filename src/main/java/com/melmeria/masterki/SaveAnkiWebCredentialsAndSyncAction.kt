/*
 * Wraps the view model's save-credentials-and-sync call as a no-argument callback object.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class SaveAnkiWebCredentialsAndSyncAction(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveAnkiWebCredentialsAndSync()
}
