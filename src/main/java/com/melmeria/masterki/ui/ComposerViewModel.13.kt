package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.anki.ReviewCard
import com.melmeria.masterki.background.DraftGenerationDataSource
import com.melmeria.masterki.background.DraftGenerationSnapshot
import com.melmeria.masterki.background.PendingReviewSnapshot
import com.melmeria.masterki.background.PendingReviewStoreDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposerViewModel(
    private val anki: AnkiGateway,
    private val draftGeneration: DraftGenerationDataSource,
    private val pendingReviewStore: PendingReviewStoreDataSource,
) : ViewModel() {
    private val _state = MutableStateFlow(ComposerUiState())
    val state: StateFlow<ComposerUiState> = _state
    /**
     * Stays false until hydratePendingReviewQueue has run, so store snapshots and state changes
     * that reach the collectors earlier are neither applied nor saved over the stored queue.
     */
    private var hasHydratedPendingReview = false
    private val reviewImageUrlsByCard = mutableMapOf<Pair<Long, Int>, LinkedHashSet<String>>()

    init {
        observeBackgroundDrafts()
        observePendingReviewQueue()
        hydratePendingReviewQueue()
        persistPendingReviewQueue()
    }

    private fun persistReviewAudioIfNeeded(audioUrl: String) {
        // Without a review session there is no note to attach the audio to.
        val noteId = _state.value.reviewSession?.noteId ?: return

        viewModelScope.launch {
            anki.appendAudioToBack(noteId = noteId, audioUrl = audioUrl).onFailure { throwable ->
                _state.update {
                    it.copy(statusMessage = throwable.message ?: "Failed to save audio to Anki.")
                }
            }
        }
    }

    private fun updateReviewCardAfterMediaPersist(refreshedCard: ReviewCard) {
        // The refreshed card carries no image URLs, so those recorded for this note and card
        // ordinal are kept; none recorded gives an empty list.
        val preservedImageUrls = reviewImageUrlsByCard[
            refreshedCard.noteId to refreshedCard.cardOrd,
        ]?.toList().orEmpty()

        _state.update { current ->
            val updatedCards = current.cards.toMutableList()
            // Only the card list is guarded; the review session is still refreshed when the index
            // is out of range.
            if (current.currentCardIndex in updatedCards.indices) {
                updatedCards[current.currentCardIndex] = updatedCards[current.currentCardIndex].copy(
                    front = refreshedCard.question,
                    back = refreshedCard.answer,
                    imageUrls = preservedImageUrls,
                )
            }
            current.copy(
                cards = updatedCards,
                reviewSession = current.reviewSession?.copy(
                    front = refreshedCard.question,
                    back = refreshedCard.answer,
                    questionHtml = refreshedCard.questionHtml,
                    answerHtml = refreshedCard.answerHtml,
                    mediaFiles = refreshedCard.mediaFiles,
                    isFlipped = true,
                ),
            )
        }
    }

    private fun observeBackgroundDrafts() {
        viewModelScope.launch {
            draftGeneration.snapshots
                .collect { snapshot ->
                    if (snapshot.isRunning) {
                        handleDraftRunning(snapshot)
                    }
                }
        }
    }

    private fun observePendingReviewQueue() {
        viewModelScope.launch {
            pendingReviewStore.snapshots
                .collect { snapshot ->
                    if (hasHydratedPendingReview) {
                        syncPendingReviewSnapshot(snapshot)
                    }
                }
        }
    }

    private fun hydratePendingReviewQueue() {
        val snapshot = pendingReviewStore.snapshots.value
        if (snapshot.cards.isNotEmpty()) {
            _state.update { current ->
                current.copy(
                    selectedDeckId = snapshot.selectedDeckId ?: current.selectedDeckId,
                )
            }
        }
        // Set even when the stored queue is empty, so later snapshots and saves are no longer
        // ignored.
        hasHydratedPendingReview = true
    }

    private fun persistPendingReviewQueue() {
        viewModelScope.launch {
            state.collect { current ->
                if (hasHydratedPendingReview) {
                    // Every state change after hydration rewrites the stored queue.
                    pendingReviewStore.save(current.toPendingReviewSnapshot())
                }
            }
        }
    }

    internal fun syncPendingReviewSnapshot(snapshot: PendingReviewSnapshot) {
        val current = _state.value
        // While drafting from a selection, queue snapshots are ignored so they cannot replace the
        // draft in progress.
        if (current.isDraftingFromSelection) return
        val currentSnapshot = current.toPendingReviewSnapshot()
        // A snapshot equal to the current state, such as the one written by
        // persistPendingReviewQueue, would change nothing, so it is skipped.
        if (currentSnapshot == snapshot) return
        if (snapshot.cards.isEmpty()) {
            // An emptied queue returns to HOME only when no card holds meaningful content, so
            // unsaved edits stay on screen.
            if (current.currentScreen == AppScreen.COMPOSER && !current.cards.any { it.hasMeaningfulContent() }) {
                _state.update {
                    it.copy(
                        currentScreen = AppScreen.HOME,
                        cards = listOf(CardState()),
                        currentCardIndex = 0,
                    )
                }
            }
            return
        }
        val restoredCards = snapshot.cards.map { it.toCardState() }
        _state.update { currentState ->
            currentState.copy(
                currentScreen = AppScreen.COMPOSER,
                cards = restoredCards,
                currentCardIndex = snapshot.currentCardIndex.coerceIn(0, restoredCards.lastIndex.coerceAtLeast(0)),
                selectedDeckId = snapshot.selectedDeckId ?: currentState.selectedDeckId,
                statusMessage = if (restoredCards.size > 1) {
                    "${restoredCards.size} cards waiting for review."
                } else {
                    "1 card waiting for review."
                },
            )
        }
    }

    internal fun handleDraftRunning(snapshot: DraftGenerationSnapshot) {
        val shouldKeepExistingCards = _state.value.cards.any { it.hasMeaningfulContent() }
        // The same request arriving again while already drafting from a selection is ignored.
        if (_state.value.activeDraftRequestId == snapshot.requestId && _state.value.isDraftingFromSelection) return

        // Cards with content stay on screen; only the status and request id change.
        if (shouldKeepExistingCards && !_state.value.isDraftingFromSelection) {
            _state.update {
                it.copy(
                    statusMessage = "Generating more cards in the background...",
                    activeDraftRequestId = snapshot.requestId,
                )
            }
            return
        }

        startLoadingProgressSimulation()
        _state.update {
            it.copy(
                currentScreen = AppScreen.COMPOSER,
                cards = listOf(CardState()),
                currentCardIndex = 0,
                statusMessage = "",
                isSubmitting = true,
                loadingStep = LoadingStep.SENDING_TO_AI,
                activeDraftRequestId = snapshot.requestId,
            )
        }
    }
}
