/*
 * Preloads the cards that follow the current one in a deck's shadow queue into the manager's
 * cache. If the current card is absent from the queue, nothing is loaded, and any exception
 * becomes a failed Result.
 */
package com.melmeria.masterki.anki

internal class WarmReviewCards(
    private val manager: AnkiDroidManager,
    private val deckId: Long,
    private val currentNoteId: Long,
    private val currentCardOrd: Int
) {
    suspend operator fun invoke(): Result<Unit> =
        try {
            val currentKey = currentNoteId to currentCardOrd
            val queue = manager.shadowQueueByDeck[deckId].orEmpty().toList()
            val currentIndex = queue.indexOfFirst { it.key == currentKey }
            if (currentIndex < 0) {
                Result.success(Unit)
            } else {
                // If the current card is at index 2 of a 4-card queue, only index 3 is warmed;
                // take never loads more than three.
                queue.drop(currentIndex + 1).take(3).forEach { info ->
                    manager.cachedReviewCard(info.key) ?: manager.loadReviewCard(info)?.also(manager::cacheReviewCard)
                }
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
}
