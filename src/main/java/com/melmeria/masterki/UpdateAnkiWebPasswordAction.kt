/*
 * Passes each password string it receives straight to the view model's updateAnkiWebPassword.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class UpdateAnkiWebPasswordAction(private val viewModel: ComposerViewModel) : (String) -> Unit {
    override fun invoke(password: String) = viewModel.updateAnkiWebPassword(password)
}
