/*
 * Routes each draft-generation snapshot to the view model's running, success or failure handler by
 * its status string; IDLE and any other status are ignored.
 */
package com.melmeria.masterki.ui

import com.melmeria.masterki.background.DraftGenerationSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveBackgroundDraftsCollector(
    private val viewModel: ComposerViewModel
) : FlowCollector<DraftGenerationSnapshot> {
    override suspend fun emit(value: DraftGenerationSnapshot) {
        if (!viewModel.hasConsumedInitialDraftSnapshot) {
            viewModel.hasConsumedInitialDraftSnapshot = true
            // Only the first snapshot gets this check. A SUCCEEDED or FAILED result that arrives
            // while the state has no active request id is cleared from the source and not handled.
            val shouldDiscardInitialTerminalSnapshot =
                (value.status == "SUCCEEDED" || value.status == "FAILED") &&
                    viewModel.state.value.activeDraftRequestId == null
            if (shouldDiscardInitialTerminalSnapshot) {
                viewModel.draftGeneration.clear()
                return
            }
        }

        when (value.status) {
            "RUNNING" -> viewModel.handleDraftRunning(value)
            "SUCCEEDED" -> viewModel.handleDraftSuccess(value)
            "FAILED" -> viewModel.handleDraftFailure(value)
            "IDLE" -> Unit
        }
    }
}
