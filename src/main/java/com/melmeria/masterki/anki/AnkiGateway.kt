package com.melmeria.masterki.anki

import java.io.File

/**
 * Members with default bodies are optional: a gateway that skips them reports no next card to
 * peek, finishes mirroring without copying anything and has no media directory.
 */
interface AnkiGateway {
    fun isInstalled(): Boolean
    /**
     * Checked separately from isInstalled, since an installed Anki may still withhold read/write
     * access.
     */
    fun hasReadWritePermission(): Boolean

    fun listDecks(): List<DeckOption>
    fun listReviewDecks(): List<ReviewDeckOption>
    fun getDeckDueStatus(selectedDeckIds: Set<Long>): DeckDueStatus
    /**
     * Add a card to Anki's collection.
     *
     * @param front The front field content
     * @param back The back field content
     * @param deckId Target deck
     * @param imageUrls Image URLs to add to collection.media for external reference
     * @param audioUrl Audio URL to add to collection.media for external reference
     */
    suspend fun addCard(
        front: String,
        back: String,
        deckId: Long,
        imageUrls: List<String>,
        audioUrl: String?,
    ): Result<Long>

    suspend fun getReviewCard(noteId: Long, cardOrd: Int, buttonCount: Int, nextReviewTimes: List<String>): Result<ReviewCard>
    /**
     * A successful null result is a separate outcome from a failed Result, so callers handle both.
     */
    suspend fun getNextReviewCard(deckId: Long): Result<ReviewCard?>

    /** Peek at the next review card without consuming it from the queue. Returns null if no more cards. */
    suspend fun peekNextReviewCard(deckId: Long, currentNoteId: Long, currentCardOrd: Int): Result<ReviewCard?> =
        Result.success(null)

    /** Pre-fetch the next review card in the background and locally mirror its media. */
    suspend fun warmReviewCards(deckId: Long, currentNoteId: Long, currentCardOrd: Int): Result<Unit>

    /**
     * Does nothing by default, so gateways that keep no per-deck queue need not override it.
     */
    fun resetReviewQueue(deckId: Long) {}
    /**
     * The note id and card ordinal together identify the card, since one Anki note can produce
     * several cards.
     */
    suspend fun answerReviewCard(noteId: Long, cardOrd: Int, ease: Int, timeTakenMillis: Long): Result<Unit>
    /**
     * Replace only the user-visible card text while preserving all untouched fields.
     * The Anki image that survives must match one of [retainedImageSources] exactly.
     */
    suspend fun updateReviewCardText(
        noteId: Long,
        frontText: String,
        backText: String,
        retainedImageSources: List<String> = emptyList(),
    ): Result<Unit>
    /** Add the images of [imageUrls] that the note lacks to its images field (downloads, sets the IMG:N tag). */
    suspend fun syncReviewImages(noteId: Long, frontText: String, backText: String, imageUrls: List<String>): Result<Unit>
    /** Append a pre-downloaded image to the note's "Images" field. */
    suspend fun appendImageToBack(noteId: Long, imageUrl: String): Result<Unit>
    suspend fun appendAudioToBack(noteId: Long, audioUrl: String): Result<Unit>
    /** Prepend the memory aid term and reading to the note's Back field. */
    suspend fun prependMemoryAidToBack(noteId: Long, memoryAidText: String): Result<Unit>
    /** Download and mirror all broken media references in a note's HTML into Anki. */
    suspend fun syncNoteMedia(noteId: Long, html: String): Result<Unit>
    suspend fun deleteReviewCard(noteId: Long): Result<Unit>

    /**
     * Copy media files from AnkiDroid's collection.media directory into a local
     * directory under app storage so WebView can load them via file:// URIs.
     */
    suspend fun mirrorAllAnkiMedia(onProgress: (current: Int, total: Int) -> Unit): Result<Unit> = Result.success(Unit)

    /**
     * Resolve the directory where AnkiDroid stores collection.media files.
     * Returns null if the path cannot be determined.
     */
    fun getAnkiMediaDirectory(): File? = null
}
