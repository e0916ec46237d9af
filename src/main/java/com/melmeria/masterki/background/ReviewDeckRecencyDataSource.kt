/*
 * Orders decks by how recently each was opened and records each opening.
 */
package com.melmeria.masterki.background

import com.melmeria.masterki.anki.ReviewDeckOption

interface ReviewDeckRecencyDataSource {
    fun sort(decks: List<ReviewDeckOption>): List<ReviewDeckOption>
    fun markOpened(deckId: Long)
}
