/*
 * Merges the due counts of the selected decks into a single DeckDueStatus.
 */
package com.melmeria.masterki.appblocking

import com.melmeria.masterki.anki.DeckDueStatus
import com.melmeria.masterki.anki.ReviewDeckOption

object AppBlockingDeckAggregator {
    fun aggregate(
        availableDecks: List<ReviewDeckOption>,
        selectedDeckIds: Set<Long>
    ): DeckDueStatus {
        // With nothing selected, the result reports found = false and leaves every other field at
        // its default.
        if (selectedDeckIds.isEmpty()) {
            return DeckDueStatus(
                found = false
            )
        }

        // Selected ids that match no deck are dropped. For example, ids {1,2,3} with decks 1 and 3
        // present give found = true, foundAllSelectedDecks = false, and counts summed over two
        // decks.
        val selectedDecks = availableDecks.filter { it.id in selectedDeckIds }
        return DeckDueStatus(
            found = selectedDecks.isNotEmpty(),
            foundAllSelectedDecks = selectedDecks.size == selectedDeckIds.size,
            learningCount = selectedDecks.sumOf { it.learningCount },
            reviewCount = selectedDecks.sumOf { it.reviewCount },
            newCount = selectedDecks.sumOf { it.newCount },
            deckNames = selectedDecks.map { it.name }.sortedBy { it.lowercase() }
        )
    }
}
