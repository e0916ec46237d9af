/*
 * Binds ComposerViewModel.removeImage to one view model as a (String) -> Unit of arity 1, taking
 * the image url.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Removes an image. [ComposerViewModel.removeImage] is a member function. */
internal class RemoveImageFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(1, receiver, ComposerViewModel::class.java, "removeImage", "removeImage(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * The url is passed through as-is, and its type rules out null.
     */
    override fun invoke(url: String) {
        (receiver as ComposerViewModel).removeImage(url)
    }
}
