/*
 * Writes the pending-review cards from each UI state to the store, and clears the store when the
 * snapshot has no cards.
 */
package com.melmeria.masterki.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PersistPendingReviewQueueCollector(
    private val viewModel: ComposerViewModel
) : FlowCollector<ComposerViewModel.ComposerUiState> {
    override suspend fun emit(value: ComposerViewModel.ComposerUiState) {
        if (!viewModel.hasHydratedPendingReview) return
        // Nothing is written before hydration, and states built while drafting from a selection
        // are skipped.
        if (value.isDraftingFromSelection) return
        val snapshot = viewModel.toPendingReviewSnapshot(value)
        if (snapshot.cards.isEmpty()) {
            viewModel.pendingReviewStore.clear()
        } else {
            viewModel.pendingReviewStore.save(snapshot)
        }
    }
}
