/*
 * Binds ComposerViewModel.openImageSearch to one view model as a (String?) -> Unit of arity 1,
 * matching its one-String, void descriptor.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Opens the image search. [ComposerViewModel.openImageSearch] is a member function. */
internal class OpenImageSearchFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(1, receiver, ComposerViewModel::class.java, "openImageSearch", "openImageSearch(Ljava/lang/String;)V", 0),
    (String?) -> Unit {
    /**
     * A null query is forwarded unchanged to the view model.
     */
    override fun invoke(query: String?) {
        (receiver as ComposerViewModel).openImageSearch(query)
    }
}
