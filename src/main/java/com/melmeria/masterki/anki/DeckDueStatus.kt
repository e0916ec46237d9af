/*
 * Holds due-card counts for the selected decks; isComplete is true only when the decks were found
 * and learning, review and new counts sum to zero.
 */
package com.melmeria.masterki.anki

data class DeckDueStatus(
    val found: Boolean,
    val foundAllSelectedDecks: Boolean = found,
    val learningCount: Int = 0,
    val reviewCount: Int = 0,
    val newCount: Int = 0,
    val deckNames: List<String> = emptyList(),
) {
    val totalDue: Int get() = learningCount + reviewCount + newCount
    val isComplete: Boolean get() = found && foundAllSelectedDecks && totalDue == 0
}
