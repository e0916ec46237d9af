package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.anki.AnkiWebCredentialStore
import com.melmeria.masterki.anki.ReviewCard
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposerViewModel(
    internal val anki: AnkiGateway,
    private val ankiWebCredentials: AnkiWebCredentialStore? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(
        ComposerUiState(
            ankiWebUsername = ankiWebCredentials?.username ?: "",
            ankiWebPassword = ankiWebCredentials?.password ?: "",
        ),
    )
    /**
     * Keyed by (noteId, cardOrd) and kept in insertion order.
     */
    private val reviewImageUrlsByCard = linkedMapOf<Pair<Long, Int>, LinkedHashSet<String>>()

    private suspend fun reconcileReviewCardAfterAnswer(
        previousSession: ReviewSessionState,
        previousCard: CardState,
        optimisticNextCard: ReviewCard?,
    ) {
        anki.getNextReviewCard(previousSession.deckId)
            .onSuccess { actualNextCard ->
                if (actualNextCard == null) {
                    // A null next card means nothing is due. The deck list is refreshed before the
                    // state update so the picker shows the new counts, and the early return skips
                    // setReviewCard.
                    val freshDecks = refreshReviewDecksAfterCompletion(previousSession.deckId)
                    _state.update {
                        it.copy(
                            screen = AppScreen.REVIEW_DECKS,
                            reviewDecks = freshDecks,
                            reviewSession = null,
                            snackbarLine1 = "No cards due in ${previousSession.deckName.ifBlank { "that deck" }}.",
                            isSubmittingReviewAnswer = false,
                            showDeckPicker = false,
                            isLoadingReviewCard = false,
                        )
                    }
                    return
                }

                // The card already shown optimistically is still on screen and matches the one Anki returned.
                val currentSession = _state.value.reviewSession
                // All four checks must hold: the optimistic card is still on screen and matches
                // what Anki returned. A null optimistic card means nothing was shown ahead, so the
                // real card is applied below.
                val optimisticIsCurrent = optimisticNextCard != null &&
                    currentSession?.noteId == optimisticNextCard.noteId &&
                    currentSession?.cardOrd == optimisticNextCard.cardOrd &&
                    optimisticNextCard.noteId == actualNextCard.noteId &&
                    optimisticNextCard.cardOrd == actualNextCard.cardOrd

                // Only the submitting flags are cleared here. The session is kept as it is, so its
                // loadedAtMs and revealed state are not reset under the user.
                if (optimisticIsCurrent) {
                    logDebug(
                        "answerReviewCard deckId=${previousSession.deckId} confirmed optimistic next card noteId=${actualNextCard.noteId} ord=${actualNextCard.cardOrd}",
                    )
                    _state.update {
                        it.copy(
                            snackbarLine1 = "",
                            isSubmittingReviewAnswer = false,
                            showDeckPicker = false,
                        )
                    }
                    return
                }

                setReviewCard(
                    deckId = previousSession.deckId,
                    deckName = previousSession.deckName,
                    reviewCard = actualNextCard,
                )
            }
            .onFailure { throwable ->
                logError(
                    "answerReviewCard reconciliation failed deckId=${previousSession.deckId} noteId=${previousSession.noteId} ord=${previousSession.cardOrd}",
                    throwable,
                )
                // The previous card and session are put back so the same card can be answered
                // again. The fixed text is used when the throwable carries no message.
                restoreReviewCardAfterAnswerFailure(
                    previousSession = previousSession,
                    previousCard = previousCard,
                    message = throwable.message ?: "Failed to load next review card.",
                )
            }
    }

    private fun restoreReviewCardAfterAnswerFailure(
        previousSession: ReviewSessionState,
        previousCard: CardState,
        message: String,
    ) {
        _state.update {
            it.copy(
                screen = AppScreen.REVIEW_SESSION,
                cards = listOf(previousCard),
                currentIndex = 0,
                reviewSession = previousSession,
                snackbarLine1 = message,
                isSubmittingReviewAnswer = false,
                showDeckPicker = false,
            )
        }
    }

    private fun setReviewCard(
        deckId: Long,
        deckName: String,
        reviewCard: ReviewCard,
        isSubmittingReviewAnswer: Boolean = false,
    ) {
        // Image URLs are keyed by (noteId, cardOrd), so they reappear when the same card returns.
        // The list is empty if none were saved, and toList gives the state its own list rather
        // than the stored set.
        val savedImageUrls = reviewImageUrlsByCard[reviewCard.noteId to reviewCard.cardOrd]?.toList().orEmpty()
        _state.update {
            it.copy(
                screen = AppScreen.REVIEW_SESSION,
                cards = listOf(
                    CardState(
                        question = reviewCard.question,
                        answer = reviewCard.answer,
                        imageUrls = savedImageUrls,
                    ),
                ),
                currentIndex = 0,
                snackbarLine1 = "",
                reviewSession = ReviewSessionState(
                    deckId = deckId,
                    deckName = deckName,
                    noteId = reviewCard.noteId,
                    cardOrd = reviewCard.cardOrd,
                    questionText = reviewCard.question,
                    answerText = reviewCard.answer,
                    questionHtml = reviewCard.questionHtml,
                    answerHtml = reviewCard.answerHtml,
                    mediaFiles = reviewCard.mediaFiles,
                    buttonCount = reviewCard.buttonCount,
                    nextReviewTimes = reviewCard.nextReviewTimes,
                    isAnswerRevealed = false,
                    loadedAtMs = System.currentTimeMillis(),
                ),
                isSubmittingReviewAnswer = isSubmittingReviewAnswer,
                showDeckPicker = false,
            )
        }
        // Warming starts after the state update and does not delay showing the card. It is
        // cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            anki.warmReviewCards(deckId, reviewCard.noteId, reviewCard.cardOrd)
        }
    }

    fun getAnkiWebUsername(): String = ankiWebCredentials?.username ?: ""

    fun getAnkiWebPassword(): String = ankiWebCredentials?.password ?: ""

    /**
     * A missing store counts as having no credentials.
     */
    fun hasAnkiWebCredentials(): Boolean = ankiWebCredentials?.hasCredentials == true

    fun openAnkiWebLogin() {
        _state.update { it.copy(showAnkiWebLogin = true, ankiWebLoginError = "") }
    }

    fun closeAnkiWebLogin() {
        _state.update { it.copy(showAnkiWebLogin = false, ankiWebLoginError = "") }
    }

    fun updateAnkiWebUsername(value: String) {
        _state.update { it.copy(ankiWebUsername = value) }
    }

    fun updateAnkiWebPassword(value: String) {
        _state.update { it.copy(ankiWebPassword = value) }
    }

    fun saveAnkiWebCredentialsAndSync() {
        // Without a credential store this does nothing, and no error is shown.
        val credentials = ankiWebCredentials ?: return
        // Only the username is trimmed. The password is stored exactly as typed, spaces included.
        val username = _state.value.ankiWebUsername.trim()
        val password = _state.value.ankiWebPassword
        if (username.isBlank() || password.isBlank()) {
            _state.update { it.copy(ankiWebLoginError = "Please enter your username and password.") }
            return
        }
        credentials.username = username
        credentials.password = password
        _state.update { it.copy(showAnkiWebLogin = false, ankiWebLoginError = "") }
        syncFromAnkiWeb()
    }
}
