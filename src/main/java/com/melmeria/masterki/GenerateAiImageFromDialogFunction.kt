package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Generates an AI image from the dialog. [ComposerViewModel.generateAiImageFromDialog] is a member function. */
internal class GenerateAiImageFromDialogFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "generateAiImageFromDialog", "generateAiImageFromDialog()V", 0),
    () -> Unit {
    /**
     * The receiver is the view model bound at construction, so every call acts on that same
     * instance.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).generateAiImageFromDialog()
    }
}
