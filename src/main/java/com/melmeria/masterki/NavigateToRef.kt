/*
 * Wraps a ComposerViewModel as an (AppScreen) -> Unit; each call passes the given screen unchanged
 * to navigateTo.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.AppScreen
import com.melmeria.masterki.ui.ComposerViewModel

internal class NavigateToRef(private val viewModel: ComposerViewModel) : (AppScreen) -> Unit {
    override fun invoke(screen: AppScreen) = viewModel.navigateTo(screen)
}
