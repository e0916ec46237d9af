// Stand-in for the AnkiDroid API's contract, which no registry here serves: only the constants
// that MasterKi uses, with the values of AnkiDroid's published content-provider contract.
package com.ichi2.anki

import android.net.Uri

object FlashCardsContract {
    const val AUTHORITY = "com.ichi2.anki.flashcards"
    const val READ_WRITE_PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE"
    @JvmField val AUTHORITY_URI: Uri = Uri.parse("content://$AUTHORITY")

    object Note {
        @JvmField val CONTENT_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, "notes")
        const val _ID = "_id"
        const val MID = "mid"
        const val FLDS = "flds"
        const val TAGS = "tags"
    }

    object Model {
        @JvmField val CONTENT_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, "models")
        const val _ID = "_id"
        const val NAME = "name"
        const val FIELD_NAMES = "field_names"
        const val NUM_CARDS = "num_cards"
        const val CSS = "css"
        const val DECK_ID = "deck_id"
        const val SORT_FIELD_INDEX = "sort_field_index"
    }

    object CardTemplate {
        const val CONTENT_PATH = "templates"
        const val NAME = "name"
        const val QUESTION_FORMAT = "question_format"
        const val ANSWER_FORMAT = "answer_format"
    }

    object Card {
        const val CONTENT_PATH = "cards"
        const val NOTE_ID = "note_id"
        const val CARD_ORD = "ord"
        const val DECK_ID = "deck_id"
        const val QUESTION = "question"
        const val ANSWER = "answer"
        const val QUESTION_SIMPLE = "question_simple"
        const val ANSWER_SIMPLE = "answer_simple"
    }

    object Deck {
        @JvmField val CONTENT_ALL_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, "decks")
        const val DECK_ID = "deck_id"
        const val DECK_NAME = "deck_name"
        /** JSON array text: [learning, review, new]. */
        const val DECK_COUNTS = "deck_count"
    }

    object ReviewInfo {
        @JvmField val CONTENT_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, "schedule")
        const val NOTE_ID = "note_id"
        const val CARD_ORD = "ord"
        const val BUTTON_COUNT = "button_count"
        const val NEXT_REVIEW_TIMES = "next_review_times"
        const val MEDIA_FILES = "media_files"
        const val EASE = "answer_ease"
        const val TIME_TAKEN = "time_taken"
    }

    object AnkiMedia {
        @JvmField val CONTENT_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, "media")
        const val FILE_URI = "file_uri"
        const val PREFERRED_NAME = "preferred_name"
    }
}
