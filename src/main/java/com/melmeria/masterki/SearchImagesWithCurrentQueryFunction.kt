package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Searches images with the current query.
 * [ComposerViewModel.searchImagesWithCurrentQuery] is a member function.
 */
internal class SearchImagesWithCurrentQueryFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(0, receiver, ComposerViewModel::class.java, "searchImagesWithCurrentQuery", "searchImagesWithCurrentQuery()V", 0),
    () -> Unit {
    /**
     * The name and descriptor strings feed equality and reflection, so they must match the real
     * member.
     */
    override fun invoke() {
        (receiver as ComposerViewModel).searchImagesWithCurrentQuery()
    }
}
