/*
 * Passes the Boolean it is invoked with to the view model's app blocking enabled setter.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class SetAppBlockingEnabledAction(private val viewModel: ComposerViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setAppBlockingEnabled(enabled)
}
