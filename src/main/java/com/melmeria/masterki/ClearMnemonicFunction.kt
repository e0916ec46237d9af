package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Clears the current mnemonic. [ComposerViewModel.clearMnemonic] is a member function. */
internal class ClearMnemonicFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "clearMnemonic", "clearMnemonic()V", 0),
    () -> Unit {
    /**
     * The descriptor "clearMnemonic()V" must match the member exactly, since equality compares it
     * as a plain string.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).clearMnemonic()
    }
}
