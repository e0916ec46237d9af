package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Adds a mnemonic. [ComposerViewModel.addMnemonic] is a member function. */
internal class AddMnemonicFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "addMnemonic", "addMnemonic()V", 0),
    () -> Unit {
    /**
     * Arity 0 matches this parameterless invoke and takes part in equality with other references.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).addMnemonic()
    }
}
