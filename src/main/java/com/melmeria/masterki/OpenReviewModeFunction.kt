/*
 * Binds ComposerViewModel.openReviewMode to one view model as a no-argument () -> Unit, with arity
 * 0 and descriptor "()V".
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Opens review mode. [ComposerViewModel.openReviewMode] is a member function. */
internal class OpenReviewModeFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "openReviewMode", "openReviewMode()V", 0),
    () -> Unit {
    /**
     * Casts the receiver back to ComposerViewModel and forwards the call.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).openReviewMode()
    }
}
