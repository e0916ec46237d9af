package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Closes the card preview.
 * [ComposerViewModel.closeCardPreview] is a member function.
 */
internal class CloseCardPreviewFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "closeCardPreview", "closeCardPreview()V", 0),
    () -> Unit {
    /**
     * Holding this object keeps the bound view model reachable for as long as the reference lives.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).closeCardPreview()
    }
}
