package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Removes the card at [index]. [ComposerViewModel.removeCard] is a member function. */
internal class RemoveCardFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(1, receiver, ComposerViewModel::class.java, "removeCard", "removeCard(I)V", 0),
    (Int) -> Unit {
    /**
     * The cast cannot fail, since the constructor takes only a ComposerViewModel. The index is
     * passed on unchecked.
     */
    override fun invoke(index: Int) {
        (receiver as ComposerViewModel).removeCard(index)
    }
}
