package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Reveals the back of the previewed card.
 * [ComposerViewModel.revealCardPreviewBack] is a member function.
 */
internal class RevealCardPreviewBackFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "revealCardPreviewBack", "revealCardPreviewBack()V", 0),
    () -> Unit {
    /**
     * Equality rests on receiver, name and signature, not identity, so fresh instances over one
     * view model match.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).revealCardPreviewBack()
    }
}
