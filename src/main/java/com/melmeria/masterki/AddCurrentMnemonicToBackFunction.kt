package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Adds the current mnemonic to the back.
 * [ComposerViewModel.addCurrentMnemonicToBack] is a member function.
 */
internal class AddCurrentMnemonicToBackFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "addCurrentMnemonicToBack", "addCurrentMnemonicToBack()V", 0),
    () -> Unit {
    /**
     * The cast holds because only a ComposerViewModel can be passed in. Renaming the member means
     * updating the strings.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).addCurrentMnemonicToBack()
    }
}
