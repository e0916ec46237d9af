/*
 * Wraps a ComposerViewModel as a no-argument function that calls deleteCurrentReviewCard on every
 * invocation.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class DeleteCurrentReviewCardRef(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.deleteCurrentReviewCard()
}
