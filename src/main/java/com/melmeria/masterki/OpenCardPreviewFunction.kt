package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Opens the card preview.
 * [ComposerViewModel.openCardPreview] is a member function.
 */
internal class OpenCardPreviewFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "openCardPreview", "openCardPreview()V", 0),
    () -> Unit {
    /**
     * The compiler does not check the name and descriptor strings, so keep them in step with
     * openCardPreview.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).openCardPreview()
    }
}
