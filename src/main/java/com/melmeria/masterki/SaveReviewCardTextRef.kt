/*
 * Wraps a ComposerViewModel as a three-argument function; front, back and the retained image
 * sources reach saveReviewCardText unchanged, in that order.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class SaveReviewCardTextRef(private val viewModel: ComposerViewModel) :
    (String, String, List<String>) -> Unit {
    override fun invoke(front: String, back: String, retainedImageSources: List<String>) =
        viewModel.saveReviewCardText(front, back, retainedImageSources)
}
