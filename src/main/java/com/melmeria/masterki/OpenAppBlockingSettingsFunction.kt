/*
 * Exposes ComposerViewModel.openAppBlockingSettings on one bound view model as a () -> Unit, with
 * arity 0 and the no-argument, void descriptor "()V".
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Opens the app-blocking settings.
 * [ComposerViewModel.openAppBlockingSettings] is a member function.
 */
internal class OpenAppBlockingSettingsFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "openAppBlockingSettings", "openAppBlockingSettings()V", 0),
    () -> Unit {
    /**
     * Casts the stored receiver back to ComposerViewModel, the type given to the constructor, then
     * forwards the call.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).openAppBlockingSettings()
    }
}
