/*
 * Forwards a no-argument invocation to the view model's openAppBlockingApps method.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class OpenAppBlockingAppsAction(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.openAppBlockingApps()
}
