/*
 * Wraps a ComposerViewModel as a no-argument function that calls showReviewAnswer on every
 * invocation.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class ShowReviewAnswerRef(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.showReviewAnswer()
}
