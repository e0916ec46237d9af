package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Passes all three arguments, in order, unchanged to saveReviewCardText.
 */
internal class SaveReviewCardTextRef(private val viewModel: ComposerViewModel) :
    (String, String, List<String>) -> Unit {
    override fun invoke(p1: String, p2: String, p3: List<String>) =
        viewModel.saveReviewCardText(p1, p2, p3)
}
