package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposerViewModel(
    private val anki: AnkiGateway,
    private val _state: MutableStateFlow<ComposerUiState>,
) : ViewModel() {

    val state: StateFlow<ComposerUiState> = _state.asStateFlow()

    fun addCurrentMnemonicToBack() {
        val snapshot = _state.value
        val card = snapshot.currentCard ?: return
        // A missing aid becomes an empty string, so null, empty and whitespace-only aids all fail
        // the blank check below.
        val mnemonic = card.currentMnemonic?.trim().orEmpty()
        if (mnemonic.isBlank()) {
            _state.update { it.copy(statusMessage = "Generate a memory aid first.") }
            return
        }
        if (isCurrentMnemonicAppliedToBack(card)) {
            _state.update { it.copy(statusMessage = "Memory aid is already on the back of the card.") }
            return
        }

        when (snapshot.currentScreen) {
            AppScreen.COMPOSER -> {
                _state.update { state ->
                    val updatedCards = state.cards.toMutableList()
                    val cardIndex = state.currentCardIndex
                    if (cardIndex in updatedCards.indices) {
                        val existingCard = updatedCards[cardIndex]
                        // A blank back becomes just the memory aid. Otherwise the aid goes first,
                        // followed by a blank line. Example: back "B" with aid "M" gives "M\n\nB".
                        val newBack = if (existingCard.back.isBlank()) {
                            mnemonic
                        } else {
                            "$mnemonic\n\n${existingCard.back}"
                        }
                        updatedCards[cardIndex] = existingCard.copy(back = newBack)
                    }
                    state.copy(
                        cards = updatedCards,
                        statusMessage = "Memory aid added to back.",
                    )
                }
            }

            AppScreen.REVIEW_SESSION -> {
                // Without a review session, this returns before any save starts, and the status is
                // left unchanged.
                val session = snapshot.reviewSession ?: return
                viewModelScope.launch {
                    // Clear the status and mark the save as in progress.
                    _state.update { it.copy(statusMessage = "", isSavingMnemonic = true) }
                    val result = anki.prependMemoryAidToBack(
                        noteId = session.noteId,
                        mnemonic = mnemonic,
                    )
                    result.onSuccess {
                        // Built before the refresh, so the prepended text still shows if the
                        // refresh fails or returns no card.
                        val fallbackUpdatedCard = buildReviewCardWithPrependedMnemonic(session, mnemonic)
                        anki.getReviewCard(
                            noteId = session.noteId,
                            cardOrdinal = session.cardOrd,
                            buttonCount = session.buttonCount,
                            nextReviewTimes = session.nextReviewTimes,
                        )
                            .onSuccess { refreshedReviewCard ->
                                updateReviewCardAfterMnemonicPersist(
                                    refreshedReviewCard ?: fallbackUpdatedCard,
                                    "Memory aid added to back of card.",
                                )
                            }
                            .onFailure {
                                updateReviewCardAfterMnemonicPersist(fallbackUpdatedCard, "Memory aid added to back of card.")
                            }
                    }
                    // Ends the saving state and shows the error. The fallback text is used only
                    // when the message is null.
                    result.onFailure { throwable ->
                        _state.update { state ->
                            state.copy(
                                statusMessage = throwable.message ?: "Failed to save memory aid to Anki.",
                                isSavingMnemonic = false,
                            )
                        }
                    }
                }
            }

            else -> Unit
        }
    }

    fun clearMnemonic() {
        _state.update { state ->
            val cards = state.cards.toMutableList()
            val index = state.currentCardIndex
            if (index in cards.indices) {
                // An index of -1 marks an empty history, which the previous and next moves leave
                // unchanged.
                cards[index] = cards[index].copy(mnemonicHistory = emptyList(), mnemonicHistoryIndex = -1)
            }
            state.copy(cards = cards, statusMessage = "Memory aid cleared.")
        }
    }

    fun refreshMnemonic() {
        addMnemonic()
    }

    fun showPreviousMnemonic() {
        _state.update { state ->
            val cards = state.cards.toMutableList()
            val index = state.currentCardIndex
            if (index in cards.indices) {
                val current = cards[index]
                // Stops at the first entry, and leaves a cleared index of -1 as it is.
                if (current.mnemonicHistoryIndex > 0) {
                    cards[index] = current.copy(mnemonicHistoryIndex = current.mnemonicHistoryIndex - 1)
                }
            }
            state.copy(cards = cards)
        }
    }

    fun showNextMnemonic() {
        _state.update { state ->
            val cards = state.cards.toMutableList()
            val index = state.currentCardIndex
            if (index in cards.indices) {
                val current = cards[index]
                // Moves forward only while the index is below the last entry, so it never passes
                // the end. A cleared history (-1) or an empty one (lastIndex -1) gives an empty
                // range. Example: with 3 entries, index 0 or 1 can advance, index 2 cannot.
                if (current.mnemonicHistoryIndex in 0 until current.mnemonicHistory.lastIndex) {
                    cards[index] = current.copy(mnemonicHistoryIndex = current.mnemonicHistoryIndex + 1)
                }
            }
            state.copy(cards = cards)
        }
    }

    fun onPhoneImageImportError(message: String) {
        // Clears the importing flag, so the import no longer shows as running once an error is
        // reported.
        _state.update { it.copy(statusMessage = message, isImportingPhoneImage = false) }
    }
}
