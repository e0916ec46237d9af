/*
 * Stores the pending review cards, the current card's index and an optional deck id.
 */
package com.melmeria.masterki.background

data class PendingReviewSnapshot(
    val cards: List<PendingReviewCard> = emptyList(),
    val currentCardIndex: Int = 0,
    val selectedDeckId: Long? = null,
)
