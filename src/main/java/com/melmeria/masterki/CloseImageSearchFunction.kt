package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Closes the image search. [ComposerViewModel.closeImageSearch] is a member function. */
internal class CloseImageSearchFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "closeImageSearch", "closeImageSearch()V", 0),
    () -> Unit {
    /**
     * The cast relies on the constructor's parameter type, because the receiver itself is held as
     * a plain Any.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).closeImageSearch()
    }
}
