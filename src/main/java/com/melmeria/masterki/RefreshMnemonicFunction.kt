/*
 * Binds ComposerViewModel.refreshMnemonic to one view model as a no-argument () -> Unit, with
 * arity 0 and descriptor "()V".
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Refreshes the mnemonic. [ComposerViewModel.refreshMnemonic] is a member function. */
internal class RefreshMnemonicFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "refreshMnemonic", "refreshMnemonic()V", 0),
    () -> Unit {
    /**
     * Each call reaches the same bound view model, cast back from the stored receiver.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).refreshMnemonic()
    }
}
