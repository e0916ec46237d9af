package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Closes the image prompt dialog. [ComposerViewModel.closeImagePromptDialog] is a member function. */
internal class CloseImagePromptDialogFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "closeImagePromptDialog", "closeImagePromptDialog()V", 0),
    () -> Unit {
    /**
     * Equality uses receiver, name and signature, so two instances over one view model compare
     * equal.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).closeImagePromptDialog()
    }
}
