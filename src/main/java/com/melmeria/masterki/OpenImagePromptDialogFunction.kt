package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Opens the image prompt dialog. [ComposerViewModel.openImagePromptDialog] is a member function. */
internal class OpenImagePromptDialogFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "openImagePromptDialog", "openImagePromptDialog()V", 0),
    () -> Unit {
    /**
     * Arity 0 and the descriptor "openImagePromptDialog()V" must stay in step with this
     * no-argument invoke.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).openImagePromptDialog()
    }
}
