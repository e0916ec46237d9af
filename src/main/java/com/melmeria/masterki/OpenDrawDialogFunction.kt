package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Opens the draw dialog.
 * [ComposerViewModel.openDrawDialog] is a member function.
 */
internal class OpenDrawDialogFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "openDrawDialog", "openDrawDialog()V", 0),
    () -> Unit {
    /**
     * Arity 0 and the "()V" descriptor must match this invoke, which takes no arguments.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).openDrawDialog()
    }
}
