/*
 * Describes how card-draft generation is started, observed, cleared and canceled; the id that
 * enqueueDraft returns can be passed to cancelDraft.
 */
package com.melmeria.masterki.background

import kotlinx.coroutines.flow.StateFlow

interface DraftGenerationDataSource {
    val snapshots: StateFlow<DraftGenerationSnapshot>

    fun enqueueDraft(
        text: String,
        customInstruction: String? = null,
    ): String

    fun clear()

    fun cancelDraft(requestId: String? = null)
}
