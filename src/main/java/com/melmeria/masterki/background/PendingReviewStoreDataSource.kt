/*
 * Contract for the pending-review queue: an observable snapshot stream plus append, replace and
 * reset operations.
 */
package com.melmeria.masterki.background

import com.melmeria.masterki.data.CardDraftResponse
import kotlinx.coroutines.flow.StateFlow

interface PendingReviewStoreDataSource {
    val snapshots: StateFlow<PendingReviewSnapshot>
    fun appendDrafts(drafts: List<CardDraftResponse>)
    fun save(snapshot: PendingReviewSnapshot)
    fun clear()
}
