package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Updates the image prompt dialog text.
 * [ComposerViewModel.updateImagePromptDialogText] is a member function.
 */
internal class UpdateImagePromptDialogTextFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(1, receiver, ComposerViewModel::class.java, "updateImagePromptDialogText", "updateImagePromptDialogText(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Arity 1 and the String descriptor must match this single-argument invoke and the member's
     * parameter.
     */
    override fun invoke(text: String) {
        (receiver as ComposerViewModel).updateImagePromptDialogText(text)
    }
}
