// Stand-in for the AnkiDroid API's note object (see FlashCardsContract.kt).
package com.ichi2.anki.api

class NoteInfo(val id: Long, val fields: Array<String>, val tags: Set<String>)
