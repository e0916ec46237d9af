/*
 * Returns the first card in a deck's shadow queue other than the one on screen, taken from the
 * manager's cache or loaded and then cached; a missing or exhausted queue yields success(null).
 */
package com.melmeria.masterki.anki

import android.util.Log

internal class PeekNextReviewCard(
    private val manager: AnkiDroidManager,
    private val deckId: Long,
    private val currentNoteId: Long,
    private val currentCardOrd: Int
) {
    suspend operator fun invoke(): Result<ReviewCard?> =
        try {
            val currentKey = currentNoteId to currentCardOrd
            // First queued card that is not the one currently shown
            val nextInfo =
                manager.shadowQueueByDeck[deckId]?.toList().orEmpty().firstOrNull { it.key != currentKey }
                    ?: return Result.success(null)

            Log.d(
                manager.tag,
                "peekNextReviewCard deck=$deckId current=$currentNoteId:$currentCardOrd selected=${nextInfo.noteId}:${nextInfo.cardOrd}"
            )

            val cached = manager.cachedReviewCard(nextInfo.key)
            // A load that returns null is not cached, so the Result carries null and the next peek
            // tries the load again.
            val card = cached ?: manager.loadReviewCard(nextInfo)?.also(manager::cacheReviewCard)
            Result.success(card)
        } catch (e: Exception) {
            Result.failure(e)
        }
}
