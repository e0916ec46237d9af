/*
 * Passes the theme mode string it receives straight to the view model's setThemeMode.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class SetThemeModeAction(private val viewModel: ComposerViewModel) : (String) -> Unit {
    override fun invoke(mode: String) = viewModel.setThemeMode(mode)
}
