/*
 * Passes each username string it receives straight to the view model's updateAnkiWebUsername.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class UpdateAnkiWebUsernameAction(private val viewModel: ComposerViewModel) : (String) -> Unit {
    override fun invoke(username: String) = viewModel.updateAnkiWebUsername(username)
}
