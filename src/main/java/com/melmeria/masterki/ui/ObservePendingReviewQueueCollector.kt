/*
 * Passes each stored pending-review snapshot to the view model only after hasHydratedPendingReview
 * is set; snapshots that arrive before that are dropped.
 */
package com.melmeria.masterki.ui

import com.melmeria.masterki.background.PendingReviewSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class ObservePendingReviewQueueCollector(
    private val viewModel: ComposerViewModel
) : FlowCollector<PendingReviewSnapshot> {
    override suspend fun emit(value: PendingReviewSnapshot) {
        if (!viewModel.hasHydratedPendingReview) return
        viewModel.syncPendingReviewSnapshot(value)
    }
}
