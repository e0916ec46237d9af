/*
 * Deletes a note through AnkiDroid's content provider. Only when at least one row is removed does
 * it also strip the note from every deck's shadow queue and from the review-card cache. A zero-row
 * delete or any exception returns a failed Result.
 */
package com.melmeria.masterki.anki

import android.net.Uri
import com.ichi2.anki.FlashCardsContract

internal class DeleteReviewCard(
    private val manager: AnkiDroidManager,
    private val noteId: Long
) {
    suspend operator fun invoke(): Result<Unit> =
        try {
            val noteUri = Uri.withAppendedPath(FlashCardsContract.Note.CONTENT_URI, noteId.toString())
            val deleted = manager.context.contentResolver.delete(noteUri, null, null)
            if (deleted > 0) {
                manager.shadowQueueByDeck.values.forEach { queue ->
                    queue.removeAll { it.noteId == noteId }
                }
                manager.invalidateReviewCardCache(noteId)
                // Clears the last-answered key only when its note id matches the deleted note.
                manager.lastAnsweredCardKey = manager.lastAnsweredCardKey?.takeUnless { it.first == noteId }
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException("Failed to delete card from AnkiDroid."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
}
