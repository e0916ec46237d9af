package com.melmeria.masterki.ui

import kotlinx.coroutines.flow.update

/**
 * Adds each card in [unadded] to the deck [deckId], updating the per-card
 * `isAdding` / `isAdded` flags and the progress status, then posts a final
 * summary message.
 */
internal suspend fun ComposerViewModel.addUnaddedCards(
    unadded: List<IndexedValue<CardState>>,
    deckId: Long
) {
    // Counters for the final summary; a card only counts once its add call yields success or an
    // exception.
    var added = 0
    var failed = 0

    for ((index, card) in unadded) {
        _state.update { s ->
            val updated = s.cards.toMutableList()
            // The cards list can be replaced while this loop runs, so each write checks the index
            // and leaves the list as is if out of range.
            if (index in updated.indices) {
                updated[index] = updated[index].copy(isAdding = true)
            }
            // The 1-based position is added + failed + 1: after 2 added and 1 failed, it shows
            // "Adding card 4 of 6...".
            s.copy(
                cards = updated,
                status = "Adding card ${added + failed + 1} of ${unadded.size}..."
            )
        }

        val addResult = anki.addCard(
            front = card.front.trim(),
            back = composeBackForAnki(card),
            deckId = deckId,
            imageUrls = card.selectedImageUrls,
            audioUrl = card.audioUrl
        )

        if (addResult.isSuccess) {
            added++
            _state.update { s ->
                val updated = s.cards.toMutableList()
                if (index in updated.indices) {
                    updated[index] = updated[index].copy(isAdding = false, isAdded = true)
                }
                s.copy(cards = updated)
            }
        } else if (addResult.exceptionOrNull() != null) {
            failed++
            _state.update { s ->
                val updated = s.cards.toMutableList()
                if (index in updated.indices) {
                    updated[index] = updated[index].copy(isAdding = false)
                }
                s.copy(cards = updated)
            }
        }
    }

    // Falls back to a generic label when the deck id is not in the loaded deck list.
    val deckName = _state.value.decks.find { it.id == deckId }?.name ?: "selected deck"
    _state.update {
        it.copy(
            isAdding = false,
            status = if (failed == 0) {
                "All $added card(s) added to $deckName deck!"
            } else {
                "$added added, $failed failed."
            }
        )
    }
}
