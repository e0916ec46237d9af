/*
 * Holds one draft-generation request's id, status, resulting cards and optional error message.
 */
package com.melmeria.masterki.background

import com.melmeria.masterki.data.CardDraftResponse

data class DraftGenerationSnapshot(
    val requestId: String = "",
    val status: String = STATUS_IDLE,
    val cards: List<CardDraftResponse> = emptyList(),
    val error: String? = null,
) {
    /**
     * Status is a plain string, so it is limited to these four values only by convention; IDLE is
     * the default.
     */
    companion object {
        const val STATUS_IDLE = "IDLE"
        const val STATUS_RUNNING = "RUNNING"
        const val STATUS_SUCCEEDED = "SUCCEEDED"
        const val STATUS_FAILED = "FAILED"
    }
}
