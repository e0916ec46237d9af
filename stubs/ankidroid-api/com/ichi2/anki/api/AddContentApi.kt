// Stand-in for the AnkiDroid API's AddContentApi, which no registry here serves: the members
// MasterKi calls, each a plain call on AnkiDroid's content provider (FlashCardsContract).
package com.ichi2.anki.api

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ichi2.anki.FlashCardsContract
import com.ichi2.anki.FlashCardsContract.Card
import com.ichi2.anki.FlashCardsContract.CardTemplate
import com.ichi2.anki.FlashCardsContract.Model
import com.ichi2.anki.FlashCardsContract.Note

class AddContentApi(context: Context) {
    private val context = context.applicationContext ?: context
    private val resolver = this.context.contentResolver

    fun getNote(noteId: Long): NoteInfo? =
        resolver.query(noteUri(noteId), arrayOf(Note._ID, Note.FLDS, Note.TAGS), null, null, null)?.use { c ->
            if (!c.moveToFirst()) return null
            NoteInfo(
                id = c.getLong(c.getColumnIndexOrThrow(Note._ID)),
                fields = c.getString(c.getColumnIndexOrThrow(Note.FLDS)).split(FIELD_SEPARATOR).toTypedArray(),
                tags = c.getString(c.getColumnIndexOrThrow(Note.TAGS)).orEmpty()
                    .split(' ').filter { it.isNotBlank() }.toSet(),
            )
        }

    /** Adds the note, then moves each of its cards into [deckId]. */
    fun addNote(modelId: Long, deckId: Long, fields: Array<String>, tags: Set<String>?): Long? {
        val values = ContentValues().apply {
            put(Note.MID, modelId)
            put(Note.FLDS, fields.joinToString(FIELD_SEPARATOR))
            put(Note.TAGS, tags.orEmpty().joinToString(" "))
        }
        val noteUri = resolver.insert(Note.CONTENT_URI, values) ?: return null
        val cardsUri = Uri.withAppendedPath(noteUri, Card.CONTENT_PATH)
        resolver.query(cardsUri, arrayOf(Card.CARD_ORD), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val move = ContentValues().apply { put(Card.DECK_ID, deckId) }
                resolver.update(Uri.withAppendedPath(cardsUri, c.getString(0)), move, null, null)
            }
        }
        return noteUri.lastPathSegment?.toLongOrNull()
    }

    fun updateNoteFields(noteId: Long, fields: Array<String>): Boolean =
        resolver.update(
            noteUri(noteId),
            ContentValues().apply { put(Note.FLDS, fields.joinToString(FIELD_SEPARATOR)) },
            null,
            null,
        ) > 0

    fun updateNoteTags(noteId: Long, tags: Set<String>): Boolean =
        resolver.update(noteUri(noteId), ContentValues().apply { put(Note.TAGS, tags.joinToString(" ")) }, null, null) > 0

    /**
     * Copies the file into the collection's media and returns the field text that shows it:
     * `<img src="name" />` for "image", `[sound:name]` for "audio".
     */
    fun addMediaFromUri(fileUri: Uri, preferredName: String, mimeType: String): String? {
        context.grantUriPermission(ANKIDROID_PACKAGE, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val values = ContentValues().apply {
            put(FlashCardsContract.AnkiMedia.FILE_URI, fileUri.toString())
            put(FlashCardsContract.AnkiMedia.PREFERRED_NAME, preferredName)
        }
        val name = resolver.insert(FlashCardsContract.AnkiMedia.CONTENT_URI, values)?.path?.substring(1) ?: return null
        // Any type other than audio gets an image tag in this stub, whereas AnkiDroid's
        // AddContentApi formats only audio and image and returns the name unformatted for other
        // types.
        return if (mimeType == "audio") "[sound:$name]" else "<img src=\"$name\" />"
    }

    /**
     * This stub needs exactly numFields fields, whereas AnkiDroid's AddContentApi accepts any note
     * type with at least that many.
     */
    fun findModelIdByName(modelName: String, numFields: Int): Long? =
        resolver.query(Model.CONTENT_URI, arrayOf(Model._ID, Model.NAME, Model.FIELD_NAMES), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                if (c.getString(1) == modelName && c.getString(2).split(FIELD_SEPARATOR).size == numFields) return c.getLong(0)
            }
            null
        }

    /** Adds a note type with one card template per entry of [cards]. */
    fun addNewCustomModel(
        name: String,
        fields: Array<String>,
        cards: Array<String>,
        qfmt: Array<String>,
        afmt: Array<String>,
        css: String?,
        did: Long?,
        sortf: Int?,
    ): Long? {
        val values = ContentValues().apply {
            put(Model.NAME, name)
            put(Model.FIELD_NAMES, fields.joinToString(FIELD_SEPARATOR))
            put(Model.NUM_CARDS, cards.size)
            css?.let { put(Model.CSS, it) }
            did?.let { put(Model.DECK_ID, it) }
            sortf?.let { put(Model.SORT_FIELD_INDEX, it) }
        }
        val modelUri = resolver.insert(Model.CONTENT_URI, values) ?: return null
        cards.indices.forEach { ord ->
            val template = ContentValues().apply {
                put(CardTemplate.NAME, cards[ord])
                put(CardTemplate.QUESTION_FORMAT, qfmt[ord])
                put(CardTemplate.ANSWER_FORMAT, afmt[ord])
            }
            resolver.update(Uri.withAppendedPath(modelUri, "${CardTemplate.CONTENT_PATH}/$ord"), template, null, null)
        }
        return modelUri.lastPathSegment?.toLongOrNull()
    }

    private fun noteUri(noteId: Long): Uri = Uri.withAppendedPath(Note.CONTENT_URI, noteId.toString())

    companion object {
        private const val FIELD_SEPARATOR = "\u001f"
        private const val ANKIDROID_PACKAGE = "com.ichi2.anki"

        /** The package that serves AnkiDroid's provider, or null when none is installed. */
        @JvmStatic
        fun getAnkiDroidPackageName(context: Context): String? =
            context.packageManager.resolveContentProvider(FlashCardsContract.AUTHORITY, 0)?.packageName
    }
}
