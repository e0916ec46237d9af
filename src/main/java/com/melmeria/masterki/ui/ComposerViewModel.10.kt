package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.background.DraftGenerationDataSource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class ComposerViewModel(
    private val draftGeneration: DraftGenerationDataSource,
    private val anki: AnkiGateway,
) : ViewModel() {
    private val _state = MutableStateFlow(ComposerUiState())

    fun addToAnki() {
        val current = _state.value
        val card = current.currentCard ?: return
        // Front, back and deckId are read once here. Edits made while the add is running do not
        // change what is sent.
        val front = card.front.trim()
        val back = composeBackForAnki(card)

        // Checks run in a fixed order: installed, permission, fields, then deck. Only the first
        // failing check's message is shown.
        if (!current.isAnkiInstalled) {
            _state.update { it.copy(statusMessage = "AnkiDroid is not installed.") }
            return
        }

        if (!current.hasAnkiPermission) {
            _state.update { it.copy(statusMessage = "AnkiDroid permission is required.") }
            return
        }

        if (front.isBlank() || back.isBlank()) {
            _state.update { it.copy(statusMessage = "Please enter both Front and Back.") }
            return
        }

        val deckId = current.selectedDeckId
        if (deckId == null) {
            _state.update { it.copy(statusMessage = "Please choose a deck.") }
            return
        }

        viewModelScope.launch {
            // Show loading state
            _state.update { s ->
                val cards = s.cards.toMutableList()
                val idx = s.currentCardIndex
                if (idx in cards.indices) cards[idx] = cards[idx].copy(isAdding = true)
                s.copy(cards = cards, statusMessage = "")
            }

            val result = anki.addCard(front, back, deckId, card.selectedImageUrls, card.audioUrl)

            result.onSuccess {
                // If the deck id is not found in decks, "selected deck" is used in the message.
                val deckName = _state.value.decks.firstOrNull { it.id == deckId }?.name ?: "selected deck"
                _state.update { s ->
                    val idx = s.currentCardIndex
                    
                    if (s.currentScreen == AppScreen.COMPOSER) {
                        // Composer screen - remove the card from the list
                        val cards = s.cards.toMutableList()
                        // The size check runs before removal, so the list never ends up empty. A
                        // single card is reset in place instead of removed.
                        if (cards.size > 1 && idx in cards.indices) {
                            cards.removeAt(idx)
                            // Removing shifts later cards down, so the same index now shows the
                            // next card, clamped to the new end. With 3 cards and idx 2, the list
                            // drops to 2 and nextIndex becomes 1. With idx 0, the index stays 0.
                            val nextIndex = idx.coerceAtMost(cards.lastIndex)
                            s.copy(
                                cards = cards,
                                currentCardIndex = nextIndex,
                                statusMessage = if (cards.isEmpty()) {
                                    "Card added to $deckName!"
                                } else {
                                    "Card added to $deckName! ${cards.size} card(s) remaining."
                                },
                            )
                        } else {
                            // Last card - reset the form
                            val cards1 = s.cards.toMutableList()
                            // The list keeps its one slot, with a fresh CardState, so
                            // currentCardIndex stays valid.
                            if (idx in cards1.indices) cards1[idx] = CardState()
                            s.copy(
                                cards = cards1,
                                statusMessage = "Card added to $deckName! Add another card below.",
                            )
                        }
                    } else {
                        // Other screens - just mark as added
                        val cards = s.cards.toMutableList()
                        // Outside the composer the card stays in the list, flagged addedToAnki, so
                        // addAllToAnki's filter skips it later.
                        if (idx in cards.indices) cards[idx] = cards[idx].copy(isAdding = false, addedToAnki = true)
                        val allAdded = cards.all { it.addedToAnki }
                        s.copy(
                            cards = cards,
                            statusMessage = if (allAdded) {
                                "All ${cards.size} card(s) added to $deckName deck!"
                            } else {
                                val remaining = cards.count { !it.addedToAnki }
                                "Card added to $deckName deck. $remaining remaining."
                            },
                        )
                    }
                }
            }.onFailure { err ->
                _state.update { s ->
                    val cards = s.cards.toMutableList()
                    val idx = s.currentCardIndex
                    if (idx in cards.indices) cards[idx] = cards[idx].copy(isAdding = false)
                    s.copy(
                        cards = cards,
                        statusMessage = err.message ?: "Failed to add card to AnkiDroid.",
                    )
                }
            }
        }
    }

    fun addAllToAnki() {
        val current = _state.value

        if (!current.isAnkiInstalled) {
            _state.update { it.copy(statusMessage = "AnkiDroid is not installed.") }
            return
        }

        if (!current.hasAnkiPermission) {
            _state.update { it.copy(statusMessage = "AnkiDroid permission is required.") }
            return
        }

        val deckId = current.selectedDeckId
        if (deckId == null) {
            _state.update { it.copy(statusMessage = "Please choose a deck.") }
            return
        }

        // Cards with a blank front or composed back are skipped, not counted as failures. They
        // still count as "remaining" in the final message.
        val unaddedCards =
            current.cards
                .withIndex()
                .filter {
                    !it.value.addedToAnki && it.value.front.isNotBlank() && composeBackForAnki(it.value).isNotBlank()
                }

        if (unaddedCards.isEmpty()) {
            _state.update { it.copy(statusMessage = "No cards to add.") }
            return
        }

        // isAddingAll is set before the launch and cleared only in the final update, so it spans
        // every add.
        _state.update { it.copy(isAddingAll = true, statusMessage = "Adding all cards...") }

        viewModelScope.launch {
            val handler = CoroutineExceptionHandler { _, _ -> }

            // supervisorScope keeps one failed child from cancelling the other adds.
            supervisorScope {
                val results =
                    unaddedCards.map { (index, card) ->
                        val back = composeBackForAnki(card)
                        async(handler) {
                            val result =
                                anki.addCard(
                                    card.front.trim(),
                                    back,
                                    deckId,
                                    card.selectedImageUrls,
                                    card.audioUrl,
                                )
                            // Each success maps to the card's position in the list at call time,
                            // and each failure maps to null, so results line up with unaddedCards.
                            result.fold(
                                onSuccess = { index },
                                onFailure = { null },
                            )
                        }
                    }

                val successIndices = results.awaitAll()
                val successCount = successIndices.count { it != null }
                // For example, if 5 cards were attempted and 3 indices are non-null, failCount is
                // 2.
                val failCount = unaddedCards.size - successCount

                // Mark successful cards as added
                _state.update { s ->
                    val updatedCards =
                        s.cards.toMutableList().also { list ->
                            successIndices.forEachIndexed { _, successIndex ->
                                if (successIndex != null && successIndex in list.indices) {
                                    // These indices are positions in the list as it was when
                                    // addAllToAnki was called.
                                    list[successIndex] = list[successIndex].copy(addedToAnki = true)
                                }
                            }
                        }
                    // allAdded covers every card, including ones the filter skipped, so blank
                    // cards keep it false.
                    val allAdded = updatedCards.all { it.addedToAnki }
                    val deckName = s.decks.firstOrNull { it.id == deckId }?.name ?: "selected deck"
                    val remaining = updatedCards.count { !it.addedToAnki }
                    s.copy(
                        cards = updatedCards,
                        isAddingAll = false,
                        statusMessage =
                            if (allAdded && failCount == 0) {
                                "All ${updatedCards.size} card(s) added to $deckName deck!"
                            } else if (failCount > 0) {
                                "Added $successCount card(s) to $deckName. $failCount failed, $remaining remaining."
                            } else {
                                "Added $successCount card(s) to $deckName. $remaining remaining."
                            },
                    )
                }
            }
        }
    }

    private fun enqueueBackgroundDraft(text: String) {
        val requestId = draftGeneration.enqueueDraft(text, _state.value.customInstructions)
        startLoadingProgressSimulation()
        // The request is enqueued first so its id can be stored in batchRequestId. The cards are
        // replaced by a single empty card at index 0.
        _state.update { s ->
            s.copy(
                currentScreen = AppScreen.COMPOSER,
                // Clear previous card
                cards = listOf(CardState()),
                currentCardIndex = 0,
                isLoading = true,
                batchRequestId = requestId,
                loadingStep = LoadingStep.SENDING_TO_AI,
                statusMessage = "",
            )
        }
    }
}
