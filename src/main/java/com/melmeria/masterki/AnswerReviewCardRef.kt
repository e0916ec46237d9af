/*
 * Wraps a ComposerViewModel as an (Int) -> Unit that passes each ease straight to
 * answerReviewCard.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class AnswerReviewCardRef(private val viewModel: ComposerViewModel) : (Int) -> Unit {
    override fun invoke(ease: Int) = viewModel.answerReviewCard(ease)
}
