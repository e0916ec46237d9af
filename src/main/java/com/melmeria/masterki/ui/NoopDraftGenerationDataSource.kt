/*
 * Supplies a draft-generation source that never runs any work: its snapshot flow holds one default
 * snapshot forever, and cancel and clear do nothing.
 */
package com.melmeria.masterki.ui

import com.melmeria.masterki.background.DraftGenerationDataSource
import com.melmeria.masterki.background.DraftGenerationSnapshot

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object NoopDraftGenerationDataSource : DraftGenerationDataSource {
    override val snapshots: StateFlow<DraftGenerationSnapshot> =
        MutableStateFlow(DraftGenerationSnapshot()).asStateFlow()

    /**
     * Returns an empty request id without queuing anything.
     */
    override fun enqueueDraft(text: String, customInstruction: String?): String = ""

    override fun cancelDraft(requestId: String?) = Unit

    override fun clear() = Unit
}
