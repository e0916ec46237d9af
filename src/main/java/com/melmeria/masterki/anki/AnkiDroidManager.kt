/*
 * Connects the app to AnkiDroid through its content provider and AddContentApi: it lists decks
 * with due counts, adds notes with downloaded media, and runs reviews from AnkiDroid's schedule.
 * Review state lives in three shared members. The per-deck shadow queue holds the last queried
 * schedule, lastAnsweredCardKey marks the card just answered, and reviewCardCache keeps loaded
 * cards. A successful answer updates all three, and every note edit drops that note's cached
 * cards. Imported media are also copied into a private mirror folder. The top-level functions
 * find, normalize, compare and rewrite media snippets (img tags, audio elements and [sound:] tags)
 * in field HTML, matching media by collapsed file name.
 */
package com.melmeria.masterki.anki

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import com.ichi2.anki.FlashCardsContract
import com.ichi2.anki.api.AddContentApi
import com.melmeria.masterki.appblocking.AppBlockingDeckAggregator
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * The AnkiGateway over AnkiDroid's content provider and its AddContentApi. Cards it adds use the
 * "MasterKi" note type (Front, Back, Images); review runs through AnkiDroid's schedule, with a
 * per-deck shadow of the queue so the next card can be shown before the answer is confirmed.
 */
class AnkiDroidManager(context: Context) : AnkiGateway {
    /**
     * Holds the application context so that a long-lived manager does not keep an Activity; it
     * falls back to the given context when that is null.
     */
    internal val context: Context = context.applicationContext ?: context
    internal val tag = "AnkiDroidManager"
    internal val api = AddContentApi(this.context)
    /**
     * Per-deck copy of the last schedule that getNextReviewCard queried. answerReviewCard removes
     * answered keys from it, so a next card can be chosen before AnkiDroid is queried again.
     */
    internal val shadowQueueByDeck: MutableMap<Long, MutableList<ReviewQueueEntry>> = ConcurrentHashMap()
    /**
     * Set only after AnkiDroid accepts an answer, and cleared by resetReviewQueue.
     * getNextReviewCard passes it on so that this card is skipped while any other key is queued.
     */
    @Volatile internal var lastAnsweredCardKey: Pair<Long, Int>? = null
    /**
     * Keyed by (noteId, cardOrd). An answer removes one key, and a note edit removes every ordinal
     * of that note.
     */
    private val reviewCardCache = ConcurrentHashMap<Pair<Long, Int>, ReviewCard>()
    private val http = OkHttpClient()
    /**
     * The getter runs mkdirs on every access, so the folder is recreated if it was deleted between
     * calls.
     */
    private val mirrorDir: File get() = File(context.filesDir, ANKI_MEDIA_MIRROR_DIR).also { it.mkdirs() }

    enum class MediaKind { IMAGE, AUDIO }

    /** One row of AnkiDroid's schedule for a deck. */
    data class ReviewQueueEntry(
        val noteId: Long,
        val cardOrd: Int,
        val buttonCount: Int,
        val nextReviewTimes: List<String>,
        val mediaFiles: List<String>,
    ) {
        /**
         * Identifies one card as note id plus template ordinal; both the queue and the cache match
         * on this pair.
         */
        val key: Pair<Long, Int> get() = noteId to cardOrd
    }

    override fun isInstalled(): Boolean = AddContentApi.getAnkiDroidPackageName(context) != null

    override fun hasReadWritePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, FlashCardsContract.READ_WRITE_PERMISSION) ==
            PackageManager.PERMISSION_GRANTED

    override fun listDecks(): List<DeckOption> = queryDecks().map { DeckOption(it.id, it.name) }

    override fun listReviewDecks(): List<ReviewDeckOption> = queryDecks()

    override fun getDeckDueStatus(selectedDeckIds: Set<Long>): DeckDueStatus =
        AppBlockingDeckAggregator.aggregate(listReviewDecks(), selectedDeckIds)

    private fun queryDecks(): List<ReviewDeckOption> {
        // Column order matters: the loop reads id, name and counts by the indices 0, 1 and 2.
        val projection = arrayOf(FlashCardsContract.Deck.DECK_ID, FlashCardsContract.Deck.DECK_NAME, FlashCardsContract.Deck.DECK_COUNTS)
        val decks = mutableListOf<ReviewDeckOption>()
        context.contentResolver.query(FlashCardsContract.Deck.CONTENT_ALL_URI, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // AnkiDroid gives the counts as [learning, review, new].
                val counts = runCatching { JSONArray(c.getString(2)) }.getOrNull()
                // For counts "[3,12,5]" this gives learning 3, review 12 and new 5. Unparsable or
                // missing counts become zeros instead of failing the listing.
                decks += ReviewDeckOption(
                    id = c.getLong(0),
                    name = c.getString(1),
                    newCount = counts?.optInt(2) ?: 0,
                    learningCount = counts?.optInt(0) ?: 0,
                    reviewCount = counts?.optInt(1) ?: 0,
                )
            }
        }
        return decks
    }

    override suspend fun addCard(
        front: String,
        back: String,
        deckId: Long,
        imageUrls: List<String>,
        audioUrl: String?,
    ): Result<Long> = withContext(Dispatchers.IO) {
        runCatching {
            // The note type is looked up by name and field count, and created on first use with
            // one template. Its answer side puts hr id=answer before the back, which is the marker
            // stripQuestionSectionFromRenderedAnswerHtml cuts at first.
            val modelId = api.findModelIdByName(MODEL_NAME, MODEL_FIELDS.size)
                ?: api.addNewCustomModel(
                    MODEL_NAME, MODEL_FIELDS, arrayOf("Card 1"), arrayOf("{{Front}}"),
                    arrayOf("{{FrontSide}}<hr id=answer>{{Back}}<br>{{Images}}"), null, deckId, 0,
                )
                ?: error("Could not create the $MODEL_NAME note type in AnkiDroid.")
            // URLs are imported in list order, and one failed download or import fails the whole
            // add.
            val images = imageUrls.filter { it.isNotBlank() }.map { importImageSnippet(it) }
            // For audio, importMedia returns AnkiDroid's full reference, such as a [sound:] tag,
            // and not only the file name.
            val sound = audioUrl?.takeIf { it.isNotBlank() }?.let { importMedia(it, MediaKind.AUDIO) }
            // For back "a\nb" with sound "[sound:x.mp3]", the Back field becomes
            // "a<br>b<br>[sound:x.mp3]". A blank back leaves only the sound.
            val backField = listOfNotNull(back.toFieldHtml(), sound).filter { it.isNotBlank() }.joinToString("<br>")
            // Field order follows MODEL_FIELDS. Two images add the tag "IMG:2", and no images add
            // no tag.
            api.addNote(modelId, deckId, arrayOf(front.toFieldHtml(), backField, images.joinToString("<br>")), imageTags(images.size))
                ?: error("AnkiDroid did not add the card.")
        }
    }

    override suspend fun getReviewCard(
        noteId: Long,
        cardOrd: Int,
        buttonCount: Int,
        nextReviewTimes: List<String>,
    ): Result<ReviewCard> = runCatching {
        val key = noteId to cardOrd
        // Drops any cached copy first, so this call always reads fresh content from AnkiDroid.
        reviewCardCache.remove(key)
        // An entry from any deck's shadow queue is preferred because it carries AnkiDroid's media
        // file list. The synthesized entry has an empty list, so loadReviewCard scans the note
        // fields instead.
        val queued = shadowQueueByDeck.values.asSequence().flatten().firstOrNull { it.key == key }
        loadReviewCard(queued ?: ReviewQueueEntry(noteId, cardOrd, buttonCount, nextReviewTimes, emptyList()))
            ?.also(::cacheReviewCard)
            ?: error("Could not load the card from AnkiDroid.")
    }

    override suspend fun getNextReviewCard(deckId: Long): Result<ReviewCard?> = runCatching {
        val queue = withContext(Dispatchers.IO) { queryReviewQueue(deckId) }
        // Replaces this deck's shadow queue even when the new schedule is empty.
        shadowQueueByDeck[deckId] = CopyOnWriteArrayList(queue)
        // pickQueuedReviewCardKey takes the first key that differs from the last answered one. It
        // gives null when the queue is empty or every key equals that card, for example queue
        // [(5,0)] with last answered (5,0).
        val key = pickQueuedReviewCardKey(queue.map { it.key }, lastAnsweredCardKey) ?: return@runCatching null
        val entry = queue.first { it.key == key }
        // queue.first cannot miss because the key came from this queue. A cached card skips the
        // provider query.
        cachedReviewCard(key) ?: loadReviewCard(entry)?.also(::cacheReviewCard)
            ?: error("Could not load the next card from AnkiDroid.")
    }

    override suspend fun peekNextReviewCard(deckId: Long, currentNoteId: Long, currentCardOrd: Int): Result<ReviewCard?> =
        PeekNextReviewCard(this, deckId, currentNoteId, currentCardOrd)()

    override suspend fun warmReviewCards(deckId: Long, currentNoteId: Long, currentCardOrd: Int): Result<Unit> =
        WarmReviewCards(this, deckId, currentNoteId, currentCardOrd)()

    override fun resetReviewQueue(deckId: Long) {
        // With both cleared, the next getNextReviewCard takes the first queued card for the deck.
        shadowQueueByDeck.remove(deckId)
        lastAnsweredCardKey = null
    }

    override suspend fun answerReviewCard(noteId: Long, cardOrd: Int, ease: Int, timeTakenMillis: Long): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val values = ContentValues().apply {
                    put(FlashCardsContract.ReviewInfo.NOTE_ID, noteId)
                    put(FlashCardsContract.ReviewInfo.CARD_ORD, cardOrd)
                    put(FlashCardsContract.ReviewInfo.EASE, ease)
                    put(FlashCardsContract.ReviewInfo.TIME_TAKEN, timeTakenMillis)
                }
                // The answer goes to AnkiDroid as an update on the ReviewInfo URI. A count of zero
                // rows becomes a failure before any local state changes.
                val updated = context.contentResolver.update(FlashCardsContract.ReviewInfo.CONTENT_URI, values, null, null)
                check(updated > 0) { "AnkiDroid did not accept the answer." }
                val key = noteId to cardOrd
                // Local state changes only after the answer is accepted, so a rejected answer
                // leaves the queue and cache as they were.
                lastAnsweredCardKey = key
                // Every deck's list is searched because the deck holding the card is not passed
                // in.
                shadowQueueByDeck.values.forEach { queue -> queue.removeAll { it.key == key } }
                reviewCardCache.remove(key)
                // Gives the block a Unit result instead of the value returned by the cache
                // removal.
                Unit
            }
        }

    override suspend fun updateReviewCardText(
        noteId: Long,
        frontText: String,
        backText: String,
        retainedImageSources: List<String>,
    ): Result<Unit> = editNote(noteId) { fields ->
        // Text is replaced; media stays, except images the user removed while editing.
        fun keep(field: String) = retainRequestedImageSnippets(extractStandaloneMediaSnippets(field), retainedImageSources)
        // Each field is rebuilt as the new text plus the media snippets kept from the old field.
        // For back "old<br><img src=\"a.png\">", new text "new" and retained ["a.png"], the result
        // is "new<br><img src=\"a.png\">". Audio snippets are always kept.
        fields[0] = (listOf(frontText.toFieldHtml()) + keep(fields[0])).joinToString("<br>")
        // The size checks let notes with fewer fields than the MasterKi type be edited.
        if (fields.size > 1) fields[1] = (listOf(backText.toFieldHtml()) + keep(fields[1])).joinToString("<br>")
        // The Images field keeps only its retained media, with no text.
        if (fields.size > 2) fields[2] = keep(fields[2]).joinToString("<br>")
    }

    override suspend fun syncReviewImages(
        noteId: Long,
        frontText: String,
        backText: String,
        imageUrls: List<String>,
    ): Result<Unit> = runCatching {
        // URLs are appended one by one in order; the first failure stops the rest and is returned.
        imageUrls.forEach { appendImageToBack(noteId, it).getOrThrow() }
    }

    override suspend fun appendImageToBack(noteId: Long, imageUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val note = api.getNote(noteId) ?: error("Card not found in AnkiDroid.")
            val fields = note.fields.copyOf()
            // Uses the Images field at index 2, or the last field for notes with fewer fields.
            val imagesIndex = if (fields.size > 2) 2 else fields.lastIndex
            // Matches the data-original-url attribute that importImageSnippet writes, so appending
            // the same URL twice saves nothing.
            if (fields[imagesIndex].contains("data-original-url=\"$imageUrl\"")) return@runCatching
            fields[imagesIndex] = listOf(fields[imagesIndex], importImageSnippet(imageUrl)).filter { it.isNotBlank() }.joinToString("<br>")
            check(api.updateNoteFields(noteId, fields)) { "AnkiDroid did not save the card." }
            invalidateReviewCardCache(noteId)
            // Counts image snippets in the saved field. Growing from one image to two replaces the
            // IMG:1 tag with IMG:2.
            val imageCount = extractStandaloneMediaSnippets(fields[imagesIndex]).count(::isImageSnippet)
            api.updateNoteTags(noteId, note.tags.filterNot { it.startsWith("IMG:") }.toSet() + imageTags(imageCount))
        }
    }

    override suspend fun appendAudioToBack(noteId: Long, audioUrl: String): Result<Unit> = runCatching {
        // The download and import happen before the note is read, so a failed download leaves the
        // note untouched.
        val sound = withContext(Dispatchers.IO) { importMedia(audioUrl, MediaKind.AUDIO) }
        editNote(noteId) { fields ->
            val backIndex = minOf(1, fields.lastIndex)
            fields[backIndex] = listOf(fields[backIndex], sound).filter { it.isNotBlank() }.joinToString("<br>")
        }.getOrThrow()
    }

    override suspend fun prependMemoryAidToBack(noteId: Long, memoryAidText: String): Result<Unit> = editNote(noteId) { fields ->
        val backIndex = minOf(1, fields.lastIndex)
        val aid = escapeHtml(memoryAidText.trim())
        // The text is escaped before it is prepended. For aid "a<b" and back "old", the result is
        // "a&lt;b<br><br>old". A blank back leaves only the aid.
        fields[backIndex] = listOf(aid, fields[backIndex].trim()).filter { it.isNotBlank() }.joinToString("<br><br>")
    }

    override suspend fun syncNoteMedia(noteId: Long, html: String): Result<Unit> = SyncNoteMedia(this, html, noteId)()

    override suspend fun deleteReviewCard(noteId: Long): Result<Unit> = DeleteReviewCard(this, noteId)()

    override suspend fun mirrorAllAnkiMedia(onProgress: (current: Int, total: Int) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val files = getAnkiMediaDirectory()?.listFiles()?.filter { it.isFile }
                    ?: error("AnkiDroid's media folder is not readable.")
                // Reports 0 of N before any copy, so an empty folder reports only (0, 0).
                onProgress(0, files.size)
                files.forEachIndexed { index, file ->
                    val target = File(mirrorDir, file.name)
                    // A file whose target exists with the same byte length is skipped without
                    // comparing contents.
                    if (!target.exists() || target.length() != file.length()) file.copyTo(target, overwrite = true)
                    onProgress(index + 1, files.size)
                }
            }
        }

    override fun getAnkiMediaDirectory(): File? = ankiDroidMediaDirectory()

    internal fun invalidateReviewCardCache(noteId: Long) {
        // Removes every card ordinal of the note, because a field edit changes all of its cards.
        reviewCardCache.keys.removeAll { it.first == noteId }
    }

    internal fun cachedReviewCard(key: Pair<Long, Int>): ReviewCard? = reviewCardCache[key]

    internal fun cacheReviewCard(card: ReviewCard) {
        reviewCardCache[card.noteId to card.cardOrd] = card
    }

    /** Reads the card's rendered sides and its note's raw fields, and mirrors the media it uses. */
    internal suspend fun loadReviewCard(entry: ReviewQueueEntry): ReviewCard? = withContext(Dispatchers.IO) {
        runCatching {
            // Builds the card URI note/{noteId}/cards/{cardOrd} under the provider's note URI.
            val cardUri = Uri.withAppendedPath(
                FlashCardsContract.Note.CONTENT_URI,
                "${entry.noteId}/${FlashCardsContract.Card.CONTENT_PATH}/${entry.cardOrd}",
            )
            val projection = arrayOf(
                FlashCardsContract.Card.QUESTION,
                FlashCardsContract.Card.ANSWER,
                FlashCardsContract.Card.QUESTION_SIMPLE,
                FlashCardsContract.Card.ANSWER_SIMPLE,
            )
            val sides = context.contentResolver.query(cardUri, projection, null, null, null)?.use { c ->
                if (c.moveToFirst()) List(4) { c.getString(it).orEmpty() } else null
            } ?: return@runCatching null
            val fields = api.getNote(entry.noteId)?.fields.orEmpty().toList()
            // Scans the note's raw fields for local media names when the queue entry has no media
            // list.
            val mediaFiles = entry.mediaFiles.ifEmpty { extractLocalReviewImageFilenames(fields.joinToString(" ")) }
            // Only names missing from the mirror or empty there are copied again from AnkiDroid's
            // folder.
            mediaFiles.filterNot { File(mirrorDir, it).length() > 0L }.forEach { mirrorExistingAnkiMedia(it) }
            // Joins every field after the first, so the Back and Images fields together form the
            // raw back.
            val rawBack = fields.drop(1).filter { it.isNotBlank() }.joinToString("<br>")
            val answerHtml = buildReviewAnswerHtml(
                stripQuestionSectionFromRenderedAnswerHtml(sides[1], sides[0], sides[2]),
                rawBack,
                mediaFiles,
            )
            // The editable texts come from the raw fields and fall back to the simplified rendered
            // sides. Any failure is logged and turned into null, and callers supply their own
            // error message.
            ReviewCard(
                noteId = entry.noteId,
                cardOrd = entry.cardOrd,
                question = reviewHtmlToEditableText(fields.getOrElse(0) { sides[2] }, sides[0]),
                answer = reviewHtmlToEditableText(fields.getOrElse(1) { sides[3] }, answerHtml),
                buttonCount = entry.buttonCount,
                nextReviewTimes = entry.nextReviewTimes,
                mediaFiles = mediaFiles,
                questionHtml = sides[0],
                answerHtml = answerHtml,
            )
        }.onFailure { Log.w(tag, "loadReviewCard failed ${entry.noteId}:${entry.cardOrd}", it) }.getOrNull()
    }

    internal fun mirrorExistingAnkiMedia(src: String): Boolean {
        // Gives false when AnkiDroid's folder is unreadable or the source is missing or empty.
        val source = getAnkiMediaDirectory()?.let { File(it, src) }?.takeIf { it.isFile && it.length() > 0L } ?: return false
        // Gives false when the name would lead outside the mirror folder.
        val target = mirrorTarget(src) ?: return false
        return runCatching { source.copyTo(target, overwrite = true) }.isSuccess
    }

    internal fun downloadToMirror(url: String, name: String): Boolean {
        val target = mirrorTarget(name) ?: return false
        // A network exception is logged and reported as false, the same as a failed response.
        return runCatching { download(url, target) }
            .onFailure { Log.w(tag, "downloadToMirror failed $url", it) }
            .getOrDefault(false)
    }

    private fun mirrorTarget(name: String): File? = mediaFileInside(mirrorDir, name)

    private fun queryReviewQueue(deckId: Long): List<ReviewQueueEntry> {
        val entries = mutableListOf<ReviewQueueEntry>()
        // Asks AnkiDroid's ReviewInfo provider for at most REVIEW_QUEUE_LIMIT due cards of the
        // deck, with the limit and deck id passed as selection arguments.
        context.contentResolver.query(
            FlashCardsContract.ReviewInfo.CONTENT_URI,
            null,
            "limit=?,deckID=?",
            arrayOf(REVIEW_QUEUE_LIMIT.toString(), deckId.toString()),
            null,
        )?.use { c ->
            fun strings(column: String): List<String> {
                // A null column is read as "[]" and gives an empty list. Malformed JSON throws out
                // of the query and fails getNextReviewCard's Result.
                val json = JSONArray(c.getString(c.getColumnIndexOrThrow(column)) ?: "[]")
                return List(json.length()) { json.getString(it) }
            }
            while (c.moveToNext()) {
                entries += ReviewQueueEntry(
                    noteId = c.getLong(c.getColumnIndexOrThrow(FlashCardsContract.ReviewInfo.NOTE_ID)),
                    cardOrd = c.getInt(c.getColumnIndexOrThrow(FlashCardsContract.ReviewInfo.CARD_ORD)),
                    buttonCount = c.getInt(c.getColumnIndexOrThrow(FlashCardsContract.ReviewInfo.BUTTON_COUNT)),
                    nextReviewTimes = strings(FlashCardsContract.ReviewInfo.NEXT_REVIEW_TIMES),
                    mediaFiles = strings(FlashCardsContract.ReviewInfo.MEDIA_FILES),
                )
            }
        }
        return entries
    }

    /** Rewrites the note's fields in place; the card cache of the note is dropped. */
    private suspend fun editNote(noteId: Long, edit: (Array<String>) -> Unit): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The lambda edits a copy of the fields, and the copy is saved only if the lambda
            // returns normally.
            val fields = api.getNote(noteId)?.fields?.copyOf() ?: error("Card not found in AnkiDroid.")
            edit(fields)
            check(api.updateNoteFields(noteId, fields)) { "AnkiDroid did not save the card." }
            // The cache is dropped only after AnkiDroid confirms the save.
            invalidateReviewCardCache(noteId)
        }
    }

    /**
     * With name "img-x.png" and URL U, the snippet becomes <img src="img-x.png" alt="Card image"
     * data-original-url="U">. appendImageToBack looks for this attribute.
     */
    private fun importImageSnippet(url: String): String =
        importMedia(url, MediaKind.IMAGE).let { name ->
            buildImageHtmlSnippet(name).replace(">", " data-original-url=\"$url\">")
        }

    /**
     * Downloads the URL and hands it to AnkiDroid's media; also keeps a copy in the mirror. Gives the
     * imported file's name for an image and the sound tag for audio.
     */
    private fun importMedia(url: String, kind: MediaKind): String {
        val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            .takeIf { it.length in 1..4 } ?: if (kind == MediaKind.IMAGE) "png" else "mp3"
        val prefix = if (kind == MediaKind.IMAGE) "img" else "audio"
        // The temporary file goes in cacheDir/anki_import under a random name.
        val download = File(File(context.cacheDir, "anki_import").also { it.mkdirs() }, "${buildPreferredImportedMediaName(prefix)}.$extension")
        check(download(url, download)) { "Could not download $url" }
        // A second call to buildPreferredImportedMediaName creates a new UUID, so the name offered
        // to AnkiDroid differs from the temporary file's name.
        val imported = api.addMediaFromUri(Uri.fromFile(download), buildPreferredImportedMediaName(prefix), kind.ankiMediaType)
        // Reads the file name back out of AnkiDroid's reference, because that reference gives the
        // name actually stored.
        val name = imported?.let { extractImportedMediaName(it, kind) } ?: error("AnkiDroid did not take the $prefix.")
        // The mirror copy uses the name AnkiDroid chose, so review pages can find the file under
        // the name the field refers to.
        mirrorTarget(name)?.let { download.copyTo(it, overwrite = true) }
        download.delete()
        // Images return the bare file name for building img tags, and audio returns the reference
        // as-is for the back field.
        return if (kind == MediaKind.IMAGE) name else imported
    }

    private fun download(url: String, target: File): Boolean =
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return false
            // A missing body writes nothing, and the file is then left empty.
            target.outputStream().use { out -> response.body?.byteStream()?.copyTo(out) }
            // An empty file counts as a failed download.
            target.length() > 0L
        }

    /**
     * Trims the text and turns line breaks into <br>; other characters pass through unchanged,
     * unlike escapeHtml.
     */
    private fun String.toFieldHtml(): String = trim().replace("\n", "<br>")

    private fun imageTags(imageCount: Int): Set<String> = if (imageCount > 0) setOf("IMG:$imageCount") else emptySet()

    private companion object {
        const val MODEL_NAME = "MasterKi"
        val MODEL_FIELDS = arrayOf("Front", "Back", "Images")
        // The maximum number of schedule rows requested per deck query.
        const val REVIEW_QUEUE_LIMIT = 10
    }
}

/** Folder in filesDir where the app mirrors Anki media for review pages and media recovery. */
internal const val ANKI_MEDIA_MIRROR_DIR = "anki_media_mirror"

/** Plain text as HTML: markup characters escaped, line breaks as <br>. */
internal fun escapeHtml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")

/** AnkiDroid's default collection folder on shared storage, when this app may read it. */
@Suppress("DEPRECATION")
internal fun ankiDroidMediaDirectory(): File? =
    File(Environment.getExternalStorageDirectory(), "AnkiDroid/collection.media").takeIf { it.isDirectory && it.canRead() }

/** The file [name] in [folder], or null when the name leads out of it (such as "../x") or to it. */
internal fun mediaFileInside(folder: File, name: String): File? =
    try {
        // Canonicalizing resolves ".." segments and symbolic links before the containment check.
        val base = folder.canonicalFile
        // Path.startsWith compares whole name elements, so a sibling folder "anki_media_mirror2"
        // does not count as inside. Names such as "../x" or "" are rejected.
        File(base, name).canonicalFile.takeIf { it.toPath().startsWith(base.toPath()) && it != base }
    } catch (e: IOException) {
        // A failed canonicalization is treated as having no valid target.
        null
    }

// ─── Pure‑JVM helpers ────────────────────────────────────────────────────────

fun pickQueuedReviewCardKey(
    queuedKeys: List<Pair<Long, Int>>,
    lastAnsweredCardKey: Pair<Long, Int>?,
): Pair<Long, Int>? =
    queuedKeys.firstOrNull { it != lastAnsweredCardKey }
        ?: queuedKeys.firstOrNull().takeIf { it != lastAnsweredCardKey }

/**
 * The snippet ends with its only ">", and importImageSnippet inserts its attribute there.
 */
fun buildImageHtmlSnippet(src: String): String = "<img src=\"$src\" alt=\"Card image\">"

fun buildAudioHtmlSnippet(src: String): String = "<audio controls src=\"$src\"></audio>"

/**
 * Each call draws a new random UUID, giving names such as "img-<uuid>" that do not repeat between
 * calls.
 */
fun buildPreferredImportedMediaName(prefix: String): String = "$prefix-${UUID.randomUUID()}"

/**
 * The media type string passed to AnkiDroid's addMediaFromUri.
 */
val AnkiDroidManager.MediaKind.ankiMediaType: String
    get() =
        when (this) {
            AnkiDroidManager.MediaKind.IMAGE -> "image"
            AnkiDroidManager.MediaKind.AUDIO -> "audio"
        }

fun extractImportedMediaName(
    importedReference: String,
    mediaKind: AnkiDroidManager.MediaKind,
): String? =
    when (mediaKind) {
        // Takes the src of the first img tag in the reference.
        AnkiDroidManager.MediaKind.IMAGE ->
            Regex("""<img\s+src="([^"]+)""", RegexOption.IGNORE_CASE)
                .find(importedReference)
                ?.groupValues
                ?.getOrNull(1)
        // For "[sound:audio-1.mp3]" this gives "audio-1.mp3". A reference that does not match
        // gives null, which importMedia turns into a failure.
        AnkiDroidManager.MediaKind.AUDIO ->
            Regex("""\[sound:([^\]]+)]""", RegexOption.IGNORE_CASE)
                .find(importedReference)
                ?.groupValues
                ?.getOrNull(1)
    }

fun mergeRenderedHtmlWithSavedMedia(
    renderedHtml: String,
    rawBackField: String,
    mediaFiles: List<String> = emptyList(),
): String {
    // Appends to the rendered HTML any saved media snippet from the raw back that it does not
    // already show.
    val savedMedia = extractStandaloneMediaSnippets(rawBackField)
    if (savedMedia.isEmpty()) return renderedHtml
    var merged = renderedHtml
    savedMedia.forEach { snippet ->
        val normalizedSnippet = normalizeSavedMediaSnippetForRenderedHtml(snippet, mediaFiles) ?: snippet
        if (!renderedHtmlContainsMediaSnippet(merged, normalizedSnippet)) {
            // If the rendered HTML already shows "<img src=\"a.png\">", a saved "<img
            // src=\"A.png\">" is skipped because names are compared case-insensitively.
            merged = if (merged.isBlank()) normalizedSnippet else "$merged<br>$normalizedSnippet"
        }
    }
    return merged
}

fun buildReviewAnswerHtml(
    renderedAnswerHtml: String,
    rawBackField: String,
    mediaFiles: List<String> = emptyList(),
): String {
    // The raw back is preferred, and the rendered answer is used only when the raw back is blank.
    val preferredHtml = rawBackField.ifBlank { renderedAnswerHtml }
    val normalizedPreferredHtml = normalizeSavedMediaMarkupForRenderedHtml(preferredHtml, mediaFiles)
    // Normalizing first means merged snippets are compared in the same form as the HTML they join.
    return mergeRenderedHtmlWithSavedMedia(normalizedPreferredHtml, rawBackField, mediaFiles)
}

fun stripQuestionSectionFromRenderedAnswerHtml(
    renderedAnswerHtml: String,
    questionHtml: String,
    questionText: String,
): String {
    // Tries these steps in order: an hr with id answer, any hr, then literal removal of the
    // question HTML, then of the question text. Each step falls back to the next when it finds
    // nothing to remove.
    if (renderedAnswerHtml.isBlank()) return renderedAnswerHtml

    val answerIdHrMatch =
        Regex(
            pattern = """<hr\b[^>]*\bid\s*=\s*["']answer["'][^>]*>""",
            option = RegexOption.IGNORE_CASE,
        ).find(renderedAnswerHtml)
    if (answerIdHrMatch != null) {
        // range.last + 1 is the index just after the tag's ">", so "Q<hr id=answer>A" gives "A".
        // An empty remainder keeps the whole answer.
        return renderedAnswerHtml.substring(answerIdHrMatch.range.last + 1)
            .trim()
            .ifBlank { renderedAnswerHtml }
    }

    val genericHrMatch =
        Regex(
            pattern = """<hr\b[^>]*>""",
            option = RegexOption.IGNORE_CASE,
        ).find(renderedAnswerHtml)
    if (genericHrMatch != null) {
        return renderedAnswerHtml.substring(genericHrMatch.range.last + 1)
            .trim()
            .ifBlank { renderedAnswerHtml }
    }

    val normalizedQuestionHtml = questionHtml.trim()
    if (normalizedQuestionHtml.isNotBlank()) {
        // Kotlin's replaceFirst with a String argument matches literally, not as a regex.
        val withoutQuestionHtml = renderedAnswerHtml.replaceFirst(normalizedQuestionHtml, "").trim()
        // The result must be non-blank and changed, so an answer identical to the question is not
        // emptied.
        if (withoutQuestionHtml.isNotBlank() && withoutQuestionHtml != renderedAnswerHtml.trim()) {
            return withoutQuestionHtml
        }
    }

    val normalizedQuestionText = questionText.trim()
    if (normalizedQuestionText.isNotBlank()) {
        val withoutQuestionText = renderedAnswerHtml.replaceFirst(normalizedQuestionText, "").trim()
        if (withoutQuestionText.isNotBlank() && withoutQuestionText != renderedAnswerHtml.trim()) {
            return withoutQuestionText
        }
    }

    return renderedAnswerHtml
}

fun mergeRenderedMediaSnippetsIntoSavedBack(
    savedBackHtml: String,
    renderedAnswerHtml: String,
): String {
    // Works in the opposite direction from mergeRenderedHtmlWithSavedMedia: rendered media missing
    // from the saved back are appended to it, without name normalization.
    val renderedMedia = extractStandaloneMediaSnippets(renderedAnswerHtml)
    if (renderedMedia.isEmpty()) return savedBackHtml

    var merged = savedBackHtml
    renderedMedia.forEach { snippet ->
        if (!renderedHtmlContainsMediaSnippet(merged, snippet)) {
            merged = if (merged.isBlank()) snippet else "$merged<br>$snippet"
        }
    }
    return merged
}

fun replaceSavedMediaSnippetsWithRenderedMedia(
    savedBackHtml: String,
    renderedAnswerHtml: String,
): String {
    val renderedMedia = extractStandaloneMediaSnippets(renderedAnswerHtml)
    // With no rendered media, the saved back is returned as-is, including its own media.
    if (renderedMedia.isEmpty()) return savedBackHtml

    // For saved "hi<br><img src=a>" and rendered media "<img src=b>", the result is "hi<br><img
    // src=b>".
    val textOnly = stripStandaloneMediaSnippets(savedBackHtml)
    return buildString {
        if (textOnly.isNotBlank()) {
            append(textOnly)
            append("<br>")
        }
        append(renderedMedia.joinToString("<br>"))
    }
}

private fun normalizeSavedMediaSnippetForRenderedHtml(
    snippet: String,
    mediaFiles: List<String>,
): String? {
    // Rebuilds a media snippet in the app's standard form with the resolved name. A [sound:x.mp3]
    // tag becomes <audio controls src="x.mp3"></audio>. Other snippets are returned unchanged.
    val imageSource = extractImageSourceFromSnippet(snippet)
    if (imageSource != null) {
        val normalizedName =
            resolveSavedImageMediaName(
                source = imageSource,
                mediaFiles = mediaFiles,
            ) ?: return null
        return buildImageHtmlSnippet(normalizedName)
    }

    val audioSource = extractAudioSourceFromSnippet(snippet)
    if (audioSource != null) {
        val normalizedName =
            resolveSavedAudioMediaName(
                source = audioSource,
                mediaFiles = mediaFiles,
            ) ?: return null
        return buildAudioHtmlSnippet(normalizedName)
    }

    return snippet
}

private fun normalizeSavedMediaMarkupForRenderedHtml(
    content: String,
    mediaFiles: List<String>,
): String {
    if (content.isBlank()) return content
    return extractStandaloneMediaSnippets(content).fold(content) { normalized, snippet ->
        val replacement = normalizeSavedMediaSnippetForRenderedHtml(snippet, mediaFiles) ?: snippet
        // Replaces every occurrence of the snippet, ignoring case.
        normalized.replace(snippet, replacement, ignoreCase = true)
    }
}

private fun resolveSavedImageMediaName(
    source: String,
    mediaFiles: List<String>,
): String? {
    // A malformed percent escape falls back to the raw source. URLDecoder also turns a literal "+"
    // into a space.
    val decoded = runCatching {
        URLDecoder.decode(source, StandardCharsets.UTF_8.name())
    }.getOrDefault(source).trim()
    if (decoded.isBlank()) return null

    // "folder/My%20Pic.PNG?v=1" gives "My Pic.PNG". A source made only of path and query falls
    // back to the whole decoded value.
    val baseName = decoded.substringBefore('?').substringBefore('#').substringAfterLast('/')
        .ifBlank { decoded }
    if (baseName.isBlank()) return null
    if (mediaFiles.isEmpty()) return baseName

    // First tries an exact name ignoring case, then a collapsed-name match, then the base name.
    // With mediaFiles ["my pic.png"], the result is "my pic.png".
    return mediaFiles.firstOrNull { it.equals(baseName, ignoreCase = true) }
        ?: mediaFiles.firstOrNull { collapseMediaFilenameForComparison(it) == collapseMediaFilenameForComparison(baseName) }
        ?: baseName
}

/**
 * Audio names are resolved by the same rule as image names.
 */
internal fun resolveSavedAudioMediaName(
    source: String,
    mediaFiles: List<String>,
): String? = resolveSavedImageMediaName(source, mediaFiles)

private fun renderedHtmlContainsMediaSnippet(
    renderedHtml: String,
    snippet: String,
): Boolean {
    // A literal match ignoring case is tried first. A [sound:] tag in the HTML can only match
    // here, because the regexes below read src attributes.
    if (renderedHtml.contains(snippet, ignoreCase = true)) return true

    extractImageSourceFromSnippet(snippet)?.let { imageSource ->
        val snippetKey = normalizeRenderedMediaSourceKey(imageSource)
        // A blank key is never treated as present.
        if (snippetKey.isBlank()) return false

        return Regex(
            """<img\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""",
            RegexOption.IGNORE_CASE,
        ).findAll(renderedHtml)
            .mapNotNull { match -> match.groupValues.getOrNull(1) }
            .any { source -> normalizeRenderedMediaSourceKey(source) == snippetKey }
    }

    extractAudioSourceFromSnippet(snippet)?.let { audioSource ->
        val snippetKey = normalizeRenderedMediaSourceKey(audioSource)
        if (snippetKey.isBlank()) return false

        // Audio compares against src attributes of both audio and source elements.
        return Regex(
            """<(?:audio|source)\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""",
            RegexOption.IGNORE_CASE,
        ).findAll(renderedHtml)
            .mapNotNull { match -> match.groupValues.getOrNull(1) }
            .any { source -> normalizeRenderedMediaSourceKey(source) == snippetKey }
    }

    return false
}

private fun normalizeRenderedMediaSourceKey(source: String): String {
    // "media/Pic.One.png?x" gives the key "piconepng".
    val decoded = runCatching {
        URLDecoder.decode(source, StandardCharsets.UTF_8.name())
    }.getOrDefault(source).trim()
    if (decoded.isBlank()) return decoded

    val withoutQuery = decoded.substringBefore('?').substringBefore('#')
    val fileName = withoutQuery.substringAfterLast('/').ifBlank { withoutQuery }
    return collapseMediaFilenameForComparison(fileName)
}

/**
 * Snippets come grouped by kind: all img tags, then audio elements, then [sound:] tags, not in
 * document order. Duplicates are removed, and audio elements may span lines.
 */
fun extractStandaloneMediaSnippets(rawField: String): List<String> =
    listOf(
        Regex("""<img\b[^>]*>""", RegexOption.IGNORE_CASE),
        Regex("""<audio\b[\s\S]*?</audio>""", setOf(RegexOption.IGNORE_CASE)),
        Regex("""\[sound:[^\]]+\]""", RegexOption.IGNORE_CASE),
    ).flatMap { regex ->
        regex.findAll(rawField).map { it.value.trim() }.toList()
    }.distinct()

fun containsLocalReviewImageSource(content: String): Boolean =
    Regex(
        pattern = """<img\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""",
        option = RegexOption.IGNORE_CASE,
    ).findAll(content).any { match ->
        val src = match.groupValues.getOrNull(1).orEmpty()
        // Only sources that are non-blank and not http, https or data URLs count as local.
        src.isNotBlank() &&
            !src.startsWith("http://", ignoreCase = true) &&
            !src.startsWith("https://", ignoreCase = true) &&
            !src.startsWith("data:", ignoreCase = true)
    }

fun extractLocalReviewImageFilenames(content: String): List<String> {
    val filenames = mutableListOf<String>()
    
    // Pattern 1: <img src="filename">
    val imgRegex = Regex("""<img\b[^>]*\bsrc\s*=\s*["']?([^"'\s>]+)["']?[^>]*>""", RegexOption.IGNORE_CASE)
    imgRegex.findAll(content).forEach { match ->
        val src = match.groupValues.getOrNull(1).orEmpty().trim()
        if (src.isNotBlank() && !isRemoteOrDataUrl(src)) {
            // The src is URL-decoded and cut to its file name, since no media list is given.
            resolveSavedImageMediaName(src, emptyList())?.let { filenames.add(it) }
        }
    }
    
    // Pattern 2: [filename.png] or [sound:filename.mp3] or [src=filename.png]
    val bracketRegex = Regex("""\[(?:sound:|src=)?([^\]]+)\]""", RegexOption.IGNORE_CASE)
    bracketRegex.findAll(content).forEach { match ->
        val src = match.groupValues.getOrNull(1).orEmpty().trim()
        // A bracketed value counts only with one of the listed extensions, for example "a.mp3"
        // from "[sound:a.mp3]".
        if (src.isNotBlank() && isLikelyLocalImageOrAudio(src) && !isRemoteOrDataUrl(src)) {
            filenames.add(src)
        }
    }
    
    // Pattern 3: filename.ext in the text outside <img> tags
    val extRegex = Regex("""[\w\-\.\s\(\)]+\.(?:png|jpg|jpeg|webp|gif|bmp|mp3|m4a|wav|ogg|aac)""", RegexOption.IGNORE_CASE)
    // Img tags are blanked first so their raw, undecoded sources are not picked up again here.
    val heuristicContent = imgRegex.replace(content, " ")
    extRegex.findAll(heuristicContent).forEach { match ->
        val src = match.value.trim()
        if (src.isNotBlank() && !isRemoteOrDataUrl(src)) {
            filenames.add(src)
        }
    }
    
    // The passes can find the same name twice; for "[sound:a.mp3]" both pattern 2 and pattern 3
    // give "a.mp3", and distinct keeps one.
    return filenames.distinct()
}

private fun isRemoteOrDataUrl(src: String): Boolean {
    val lower = src.lowercase()
    return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("data:")
}

private fun isLikelyLocalImageOrAudio(filename: String): Boolean {
    val lower = filename.lowercase()
    // Only these extensions qualify for the bracket pattern.
    return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
            lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".bmp") ||
            lower.endsWith(".mp3") || lower.endsWith(".m4a") || lower.endsWith(".wav")
}

fun stripStandaloneMediaSnippets(rawField: String): String {
    var textOnly = rawField
    extractStandaloneMediaSnippets(rawField).forEach { snippet ->
        textOnly = textOnly.replace(snippet, "", ignoreCase = true)
    }
    // Runs of three or more breaks collapse to two, and leading or trailing breaks and spaces are
    // trimmed. "a<br><img src=x><br><br>b" becomes "a<br><br>b".
    return textOnly
        .replace(Regex("""(?:<br\s*/?>\s*){3,}""", RegexOption.IGNORE_CASE), "<br><br>")
        .replace(Regex("""^(?:\s|<br\s*/?>)+""", RegexOption.IGNORE_CASE), "")
        .replace(Regex("""(?:\s|<br\s*/?>)+$""", RegexOption.IGNORE_CASE), "")
        .trim()
}

/**
 * Only img tags count as images; audio and [sound:] snippets do not.
 */
fun isImageSnippet(snippet: String): Boolean = extractImageSourceFromSnippet(snippet) != null

fun backFieldContainsImage(backField: String, mediaName: String): Boolean {
    // The name must end the src value; any path before it is allowed, so "dir/x.png" matches name
    // "x.png".
    val imageTagPattern = Regex(
        """<img\b[^>]*\bsrc\s*=\s*["'][^"']*${Regex.escape(mediaName)}["'][^>]*>""",
        RegexOption.IGNORE_CASE,
    )
    return imageTagPattern.containsMatchIn(backField)
}

/**
 * True whenever the name appears anywhere in the field, ignoring case.
 */
fun backFieldContainsAudio(backField: String, mediaName: String): Boolean =
    backField.contains("[sound:$mediaName]", ignoreCase = true)
        || backField.contains(mediaName, ignoreCase = true)

fun retainRequestedImageSnippets(
    snippets: List<String>,
    retainedImageSources: List<String>,
): List<String> {
    // An empty retained list removes every image snippet, while audio and sound snippets are
    // always kept.
    val retainedImages = retainedImageSources.map(::normalizeMediaSourceForComparison).toSet()
    return snippets.filter { snippet ->
        val imageSource = extractImageSourceFromSnippet(snippet) ?: return@filter true
        normalizeMediaSourceForComparison(imageSource) in retainedImages
    }
}

fun extractImageSourceFromSnippet(snippet: String): String? {
    val regex = Regex("""<img\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE)
    return regex.find(snippet)?.groupValues?.getOrNull(1)
}

fun extractAudioSourceFromSnippet(snippet: String): String? {
    // A [sound:] tag takes precedence over an audio src in the same snippet.
    val bracket = Regex("""\[sound:([^\]]+)]""", RegexOption.IGNORE_CASE).find(snippet)?.groupValues?.getOrNull(1)
    if (bracket != null) return bracket
    
    return Regex("""<audio\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE)
        .find(snippet)?.groupValues?.getOrNull(1)
}

private fun normalizeMediaSourceForComparison(source: String): String {
    val decoded = runCatching {
        URLDecoder.decode(source, StandardCharsets.UTF_8.name())
    }.getOrDefault(source).trim()
    // A blank source stays blank and so matches only other blank sources.
    if (decoded.isBlank()) return decoded
    return collapseMediaFilenameForComparison(decoded)
}

/**
 * Drops query, fragment and path, lower-cases and removes dots, so "Dir/Photo.v2.PNG?x" gives
 * "photov2png". As a result, "a.b.png" and "ab.png" compare equal.
 */
internal fun collapseMediaFilenameForComparison(filename: String): String =
    filename
        .substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('/')
        .lowercase()
        .replace(".", "")
