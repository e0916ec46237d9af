package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.anki.ReviewCard
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposerViewModel(private val anki: AnkiGateway) : ViewModel() {
    private val _state = MutableStateFlow(ComposerUiState())
    val state: StateFlow<ComposerUiState> = _state
    /**
     * Keyed by note id and card ord; insertion order is kept and duplicate URLs are dropped.
     */
    private val reviewImageUrlsByCard = mutableMapOf<Pair<Long, Int>, LinkedHashSet<String>>()

    fun answerReviewCard(ease: Int) {
        val current = _state.value
        // Ignores taps while a card loads or an answer is in flight, so one card is never answered
        // twice.
        if (current.isLoadingReviewCard || current.isSubmittingReviewAnswer) {
            return
        }
        // Session and card are captured now, so later state changes cannot alter which card gets
        // answered or restored.
        val session = current.reviewSession ?: return
        val previousCard = current.currentCard ?: return
        // Measured before launching so scheduling delay is not counted; the floor means an answer
        // given 200 ms after the card appeared is reported as 500 ms.
        val timeTakenMillis = (System.currentTimeMillis() - session.cardStartedAtMillis).coerceAtLeast(500L)

        viewModelScope.launch {
            logDebug("answerReviewCard deckId=${session.deckId} noteId=${session.noteId} ord=${session.cardOrd} ease=$ease q=${session.question.take(80)}")
            _state.update {
                it.copy(
                    reviewError = "",
                    isSubmittingReviewAnswer = true
                )
            }
            val optimisticNextCard: ReviewCard? = anki.peekNextReviewCard(
                deckId = session.deckId,
                currentNoteId = session.noteId,
                currentCardOrd = session.cardOrd
            ).onFailure {
                // A failed peek is only logged; null falls through to the loading state below.
                logError(
                    "answerReviewCard failed to peek next card deckId=${session.deckId} noteId=${session.noteId} ord=${session.cardOrd}",
                    it
                )
            }.getOrNull()

            // Show the next card right away while the answer is still being submitted.
            if (optimisticNextCard != null) {
                logDebug("answerReviewCard deckId=${session.deckId} showing optimistic next card noteId=${optimisticNextCard.noteId} ord=${optimisticNextCard.cardOrd}")
                setReviewCard(
                    deckId = session.deckId,
                    deckName = session.deckName,
                    reviewCard = optimisticNextCard,
                    isSubmittingReviewAnswer = true
                )
            } else {
                _state.update {
                    it.copy(isLoadingReviewCard = true)
                }
            }

            anki.answerReviewCard(
                noteId = session.noteId,
                cardOrd = session.cardOrd,
                ease = ease,
                timeTakenMillis = timeTakenMillis
            ).onSuccess {
                reconcileReviewCardAfterAnswer(session, previousCard, optimisticNextCard)
            }.onFailure { error ->
                logError(
                    "answerReviewCard failed deckId=${session.deckId} noteId=${session.noteId} ord=${session.cardOrd} ease=$ease",
                    error
                )
                // Puts the answered card back, undoing any optimistic next card already shown.
                restoreReviewCardAfterAnswerFailure(
                    previousSession = session,
                    previousCard = previousCard,
                    message = error.message ?: "Failed to answer review card."
                )
            }
        }
    }

    fun deleteCurrentReviewCard() {
        val session = _state.value.reviewSession ?: return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    reviewError = "",
                    isDeletingReviewCard = true
                )
            }
            anki.deleteReviewCard(session.noteId).onSuccess {
                // Cached image URLs are dropped only once the delete succeeds.
                reviewImageUrlsByCard.remove(session.noteId to session.cardOrd)
                _state.update {
                    it.copy(isDeletingReviewCard = false)
                }
                // Reloads the deck so another card replaces the deleted one.
                loadReviewDeck(session.deckId)
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        reviewError = error.message ?: "Failed to delete card.",
                        isDeletingReviewCard = false
                    )
                }
            }
        }
    }

}
