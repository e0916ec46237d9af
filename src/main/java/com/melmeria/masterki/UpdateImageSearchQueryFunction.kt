package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Updates the image search query. [ComposerViewModel.updateImageSearchQuery] is a member function. */
internal class UpdateImageSearchQueryFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(1, receiver, ComposerViewModel::class.java, "updateImageSearchQuery", "updateImageSearchQuery(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Arity 1 and the String descriptor mirror this parameter. Changing its type means updating
     * both.
     */
    override fun invoke(query: String) {
        (receiver as ComposerViewModel).updateImageSearchQuery(query)
    }
}
