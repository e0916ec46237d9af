package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Adds the selected internet images.
 * [ComposerViewModel.addSelectedInternetImages] is a member function.
 */
internal class AddSelectedInternetImagesFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "addSelectedInternetImages", "addSelectedInternetImages()V", 0),
    () -> Unit {
    /**
     * Equality compares receiver, name, signature and arity, so instances over different view
     * models differ.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).addSelectedInternetImages()
    }
}
