// Stand-in for AnkiDroid, the app that owns the Anki collection on a phone and can't run here: a
// ContentProvider on AnkiDroid's authority that keeps decks, note types, notes, cards, a due queue
// and media files in memory, and answers each FlashCardsContract URI and operation MasterKi uses.
// Its scheduler is a plain one (again: 1 minute; hard, good, easy: growing days), not Anki's.
package com.melmeria.masterki.stubs

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import com.ichi2.anki.FlashCardsContract
import java.io.File
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AnkiDroidStandIn : ContentProvider() {
    class Deck(val id: Long, val name: String)
    class Model(val id: Long, val name: String, val fieldNames: List<String>, val deckId: Long) {
        val templates = mutableListOf<Pair<String, String>>()
    }
    class Note(val id: Long, val modelId: Long, var fields: List<String>, var tags: String)
    class Card(val noteId: Long, val ord: Int, var deckId: Long) {
        var queue = NEW
        var due = 0L
        var intervalDays = 0
    }

    val decks = linkedMapOf(1L to Deck(1L, "Default"))
    val models = linkedMapOf(1L to Model(1L, "Basic", listOf("Front", "Back"), 1L).apply {
        templates += "{{Front}}" to "{{FrontSide}}<hr id=answer>{{Back}}"
    })
    val notes = linkedMapOf<Long, Note>()
    val cards = mutableListOf<Card>()
    var clock: () -> Long = System::currentTimeMillis
    private var nextId = 1000L

    val mediaDir: File get() = File(Environment.getExternalStorageDirectory(), "AnkiDroid/collection.media").also { it.mkdirs() }

    override fun onCreate() = mediaDir.isDirectory

    /**
     * Every URI gets a null MIME type here, whereas AnkiDroid's provider answers with the type
     * constants of FlashCardsContract for the URIs it serves.
     */
    override fun getType(uri: Uri): String? = null

    fun addDeck(name: String): Long = (++nextId).also { decks[it] = Deck(it, name) }

    fun addNote(modelId: Long, fields: List<String>, tags: String = ""): Note {
        val model = models.getValue(modelId)
        val note = Note(++nextId, modelId, fields, tags)
        notes[note.id] = note
        model.templates.indices.forEach { cards += Card(note.id, it, model.deckId) }
        return note
    }

    fun dueCards(deckId: Long): List<Card> {
        val now = clock()
        return cards.filter { it.deckId == deckId && it.due <= now }
            .sortedWith(compareBy({ if (it.queue == NEW) 1 else 0 }, { it.due }))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        requirePermission()
        val segments = uri.pathSegments
        // A URI outside these nine patterns gives a null cursor here, whereas AnkiDroid's provider
        // throws IllegalArgumentException for a URI it does not support.
        val rows: List<Map<String, Any?>> = when (matcher.match(uri)) {
            DECKS -> decks.values.map { deck ->
                val due = dueCards(deck.id)
                mapOf(
                    FlashCardsContract.Deck.DECK_ID to deck.id,
                    FlashCardsContract.Deck.DECK_NAME to deck.name,
                    FlashCardsContract.Deck.DECK_COUNTS to
                        JSONArray(listOf(LEARNING, REVIEW, NEW).map { q -> due.count { it.queue == q } }).toString(),
                )
            }
            NOTES -> notes.values.map(::noteRow)
            NOTE -> listOfNotNull(notes[segments[1].toLong()]?.let(::noteRow))
            NOTE_CARDS -> cards.filter { it.noteId == segments[1].toLong() }.map(::cardRow)
            NOTE_CARD -> cards.filter { it.noteId == segments[1].toLong() && it.ord == segments[3].toInt() }.map(::cardRow)
            MODELS -> models.values.map {
                mapOf(
                    FlashCardsContract.Model._ID to it.id,
                    FlashCardsContract.Model.NAME to it.name,
                    FlashCardsContract.Model.FIELD_NAMES to it.fieldNames.joinToString(SEPARATOR),
                )
            }
            SCHEDULE -> {
                // The selection is "limit=?,deckID=?".
                val limit = args?.getOrNull(0)?.toIntOrNull() ?: 1
                val deckId = args?.getOrNull(1)?.toLongOrNull() ?: 1L
                val now = clock()
                dueCards(deckId).take(limit).map { card ->
                    mapOf(
                        FlashCardsContract.ReviewInfo.NOTE_ID to card.noteId,
                        FlashCardsContract.ReviewInfo.CARD_ORD to card.ord,
                        FlashCardsContract.ReviewInfo.BUTTON_COUNT to 4,
                        FlashCardsContract.ReviewInfo.NEXT_REVIEW_TIMES to
                            JSONArray((1..4).map { formatInterval(nextDue(card, it, now) - now) }).toString(),
                        FlashCardsContract.ReviewInfo.MEDIA_FILES to JSONArray(mediaNames(card)).toString(),
                    )
                }
            }
            else -> return null
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply {
            rows.forEach { row ->
                addRow(columns.map { column -> require(column in row) { "Unknown column $column" }; row[column] })
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        requirePermission()
        values ?: return null
        return when (matcher.match(uri)) {
            NOTES -> {
                val modelId = values.getAsLong(FlashCardsContract.Note.MID)
                if (modelId !in models) return null
                val fields = values.getAsString(FlashCardsContract.Note.FLDS).split(SEPARATOR)
                val note = addNote(modelId, fields, values.getAsString(FlashCardsContract.Note.TAGS).orEmpty())
                Uri.withAppendedPath(FlashCardsContract.Note.CONTENT_URI, note.id.toString())
            }
            MODELS -> {
                val model = Model(
                    ++nextId,
                    values.getAsString(FlashCardsContract.Model.NAME),
                    values.getAsString(FlashCardsContract.Model.FIELD_NAMES).split(SEPARATOR),
                    values.getAsLong(FlashCardsContract.Model.DECK_ID) ?: 1L,
                )
                repeat(values.getAsInteger(FlashCardsContract.Model.NUM_CARDS) ?: 1) { model.templates += "" to "" }
                models[model.id] = model
                Uri.withAppendedPath(FlashCardsContract.Model.CONTENT_URI, model.id.toString())
            }
            MEDIA -> {
                val source = Uri.parse(values.getAsString(FlashCardsContract.AnkiMedia.FILE_URI))
                val extension = source.lastPathSegment.orEmpty().substringAfterLast('.', "")
                val name = values.getAsString(FlashCardsContract.AnkiMedia.PREFERRED_NAME) +
                    if (extension.isEmpty()) "" else ".$extension"
                context!!.contentResolver.openInputStream(source)!!.use { input ->
                    File(mediaDir, name).outputStream().use { input.copyTo(it) }
                }
                Uri.Builder().scheme("file").path("/$name").build()
            }
            else -> null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        requirePermission()
        values ?: return 0
        val segments = uri.pathSegments
        return when (matcher.match(uri)) {
            NOTE -> {
                val note = notes[segments[1].toLong()] ?: return 0
                values.getAsString(FlashCardsContract.Note.FLDS)?.let { note.fields = it.split(SEPARATOR) }
                values.getAsString(FlashCardsContract.Note.TAGS)?.let { note.tags = it }
                1
            }
            NOTE_CARD -> {
                val deckId = values.getAsLong(FlashCardsContract.Card.DECK_ID)
                cards.filter { it.noteId == segments[1].toLong() && it.ord == segments[3].toInt() && deckId in decks }
                    .onEach { it.deckId = deckId }.size
            }
            TEMPLATE -> {
                val model = models[segments[1].toLong()] ?: return 0
                val ord = segments[3].toInt()
                if (ord !in model.templates.indices) return 0
                model.templates[ord] = values.getAsString(FlashCardsContract.CardTemplate.QUESTION_FORMAT) to
                    values.getAsString(FlashCardsContract.CardTemplate.ANSWER_FORMAT)
                1
            }
            SCHEDULE -> {
                val card = cards.firstOrNull {
                    it.noteId == values.getAsLong(FlashCardsContract.ReviewInfo.NOTE_ID) &&
                        it.ord == values.getAsInteger(FlashCardsContract.ReviewInfo.CARD_ORD)
                } ?: return 0
                // Only EASE is read here. TIME_TAKEN, BURY and SUSPEND in the same values are
                // ignored, whereas AnkiDroid records the time and buries or suspends the card.
                val ease = values.getAsInteger(FlashCardsContract.ReviewInfo.EASE)
                val now = clock()
                card.due = nextDue(card, ease, now)
                card.queue = if (ease == 1) LEARNING else REVIEW
                card.intervalDays = if (ease == 1) 0 else ((card.due - now) / DAY).toInt()
                1
            }
            else -> 0
        }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        requirePermission()
        if (matcher.match(uri) != NOTE) return 0
        val noteId = uri.pathSegments[1].toLong()
        cards.removeAll { it.noteId == noteId }
        return if (notes.remove(noteId) != null) 1 else 0
    }

    private fun requirePermission() {
        if (context!!.checkCallingOrSelfPermission(FlashCardsContract.READ_WRITE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission denial: requires ${FlashCardsContract.READ_WRITE_PERMISSION}")
        }
    }

    private fun noteRow(note: Note): Map<String, Any?> = mapOf(
        FlashCardsContract.Note._ID to note.id,
        FlashCardsContract.Note.MID to note.modelId,
        FlashCardsContract.Note.FLDS to note.fields.joinToString(SEPARATOR),
        FlashCardsContract.Note.TAGS to note.tags,
    )

    private fun cardRow(card: Card): Map<String, Any?> {
        val (question, answer) = render(card)
        return mapOf(
            FlashCardsContract.Card.NOTE_ID to card.noteId,
            FlashCardsContract.Card.CARD_ORD to card.ord,
            FlashCardsContract.Card.DECK_ID to card.deckId,
            FlashCardsContract.Card.QUESTION to question,
            FlashCardsContract.Card.ANSWER to answer,
            FlashCardsContract.Card.QUESTION_SIMPLE to question.replace(TAG, ""),
            FlashCardsContract.Card.ANSWER_SIMPLE to answer.replace(TAG, ""),
        )
    }

    /** Fills the card's template with its note's fields: {{Name}} and, on the answer, {{FrontSide}}. */
    fun render(card: Card): Pair<String, String> {
        val note = notes.getValue(card.noteId)
        val model = models.getValue(note.modelId)
        fun fill(template: String) = model.fieldNames.foldIndexed(template) { index, text, name ->
            text.replace("{{$name}}", note.fields.getOrElse(index) { "" })
        }
        val question = fill(model.templates[card.ord].first)
        return question to fill(model.templates[card.ord].second.replace("{{FrontSide}}", question))
    }

    private fun mediaNames(card: Card): List<String> {
        val html = render(card).second
        return (Regex("""<img\b[^>]*\bsrc="([^"]+)"""").findAll(html) + Regex("""\[sound:([^\]]+)]""").findAll(html))
            .map { it.groupValues[1] }.toList()
    }

    private fun nextDue(card: Card, ease: Int, now: Long): Long {
        val base = maxOf(card.intervalDays, 1)
        return when (ease) {
            1 -> now + MINUTE
            2 -> now + DAY * base
            3 -> now + DAY * base * 3
            else -> now + DAY * base * 7
        }
    }

    private fun formatInterval(millis: Long): String =
        if (millis < DAY) "${millis / MINUTE}m" else "${millis / DAY}d"

    companion object {
        const val NEW = 0
        const val LEARNING = 1
        const val REVIEW = 2
        private const val SEPARATOR = "\u001f"
        private const val MINUTE = 60_000L
        private const val DAY = 86_400_000L
        private val TAG = Regex("<[^>]*>")
        private const val DECKS = 1
        private const val NOTES = 2
        private const val NOTE = 3
        private const val NOTE_CARDS = 4
        private const val NOTE_CARD = 5
        private const val MODELS = 6
        private const val TEMPLATE = 7
        private const val SCHEDULE = 8
        private const val MEDIA = 9
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            val authority = FlashCardsContract.AUTHORITY
            addURI(authority, "decks", DECKS)
            addURI(authority, "notes", NOTES)
            addURI(authority, "notes/#", NOTE)
            addURI(authority, "notes/#/cards", NOTE_CARDS)
            addURI(authority, "notes/#/cards/#", NOTE_CARD)
            addURI(authority, "models", MODELS)
            addURI(authority, "models/#/templates/#", TEMPLATE)
            addURI(authority, "schedule", SCHEDULE)
            addURI(authority, "media", MEDIA)
        }

        /**
         * Registers the stand-in on AnkiDroid's authority and makes package com.ichi2.anki appear
         * installed. The database permission is left to the caller.
         */
        fun install(app: Application): AnkiDroidStandIn {
            val provider = ProviderInfo().apply {
                authority = FlashCardsContract.AUTHORITY
                packageName = "com.ichi2.anki"
                name = AnkiDroidStandIn::class.java.name
            }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.ichi2.anki"
                providers = arrayOf(provider)
            })
            return Robolectric.setupContentProvider(AnkiDroidStandIn::class.java, FlashCardsContract.AUTHORITY)
        }
    }
}
