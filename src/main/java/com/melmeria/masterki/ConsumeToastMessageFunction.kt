package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Consumes the current toast message. [ComposerViewModel.consumeToastMessage] is a member function. */
internal class ConsumeToastMessageFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "consumeToastMessage", "consumeToastMessage()V", 0),
    () -> Unit {
    /**
     * Renaming consumeToastMessage means updating the name and descriptor strings, which the
     * compiler never checks.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).consumeToastMessage()
    }
}
