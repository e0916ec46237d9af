package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Toggles selection of a search image. [ComposerViewModel.toggleSearchImage] is a member function. */
internal class ToggleSearchImageFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(1, receiver, ComposerViewModel::class.java, "toggleSearchImage", "toggleSearchImage(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * The url string is forwarded unchanged, with no null or empty check at this point.
     */
    override fun invoke(url: String) {
        (receiver as ComposerViewModel).toggleSearchImage(url)
    }
}
