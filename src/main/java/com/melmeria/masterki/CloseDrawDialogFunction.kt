package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Closes the draw dialog.
 * [ComposerViewModel.closeDrawDialog] is a member function.
 */
internal class CloseDrawDialogFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "closeDrawDialog", "closeDrawDialog()V", 0),
    () -> Unit {
    /**
     * Two instances built on the same view model compare equal, because equality ignores object
     * identity.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).closeDrawDialog()
    }
}
