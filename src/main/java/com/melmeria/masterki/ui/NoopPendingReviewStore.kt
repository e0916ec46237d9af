/*
 * Supplies a pending-review store that keeps nothing: its snapshot flow only ever holds a default
 * snapshot, and append, save and clear are ignored.
 */
package com.melmeria.masterki.ui

import com.melmeria.masterki.background.PendingReviewSnapshot
import com.melmeria.masterki.background.PendingReviewStoreDataSource
import com.melmeria.masterki.data.CardDraftResponse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object NoopPendingReviewStore : PendingReviewStoreDataSource {
    override val snapshots: StateFlow<PendingReviewSnapshot> =
        MutableStateFlow(PendingReviewSnapshot()).asStateFlow()

    override fun appendDrafts(drafts: List<CardDraftResponse>) = Unit

    /**
     * Saved snapshots are dropped, so collectors of snapshots never receive them.
     */
    override fun save(snapshot: PendingReviewSnapshot) = Unit

    override fun clear() = Unit
}
