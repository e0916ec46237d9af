/*
 * Binds ComposerViewModel.startFromPastedText to one view model as a (String) -> Unit of arity 1,
 * taking the pasted text.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Starts from pasted text. [ComposerViewModel.startFromPastedText] is a member function. */
internal class StartFromPastedTextFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(1, receiver, ComposerViewModel::class.java, "startFromPastedText", "startFromPastedText(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Casts the receiver back to ComposerViewModel and passes the text through unchanged.
     */
    override fun invoke(text: String) {
        (receiver as ComposerViewModel).startFromPastedText(text)
    }
}
