package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.background.PreferredDeckDataSource
import com.melmeria.masterki.background.ReviewDeckRecencyDataSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposerViewModel(
    private val anki: AnkiGateway,
    private val reviewDeckRecency: ReviewDeckRecencyDataSource,
    private val preferredDeckStore: PreferredDeckDataSource,
) : ViewModel() {

    private var loadingProgressJob: Job? = null

    private val _state = MutableStateFlow(ComposerUiState())

    // Steps the drafting progress indicator forward on a fixed schedule.
    private fun startLoadingProgressSimulation() {
        // Cancelling first keeps two schedules from interleaving steps when drafting restarts. The
        // steps land about 200, 750 and 1450 ms after launch.
        loadingProgressJob?.cancel()
        loadingProgressJob = viewModelScope.launch {
            delay(200)
            _state.updateIfDrafting(LoadingStep.ANALYZING_TEXT)
            delay(550)
            _state.updateIfDrafting(LoadingStep.EXTRACTING_CONCEPTS)
            delay(700)
            _state.updateIfDrafting(LoadingStep.COMPOSING_CARDS)
        }
    }

    private fun stopLoadingProgressSimulation() {
        loadingProgressJob?.cancel()
        loadingProgressJob = null
    }

    fun onPermissionResult(granted: Boolean) {
        _state.update { current ->
            current.copy(
                hasPermission = granted,
                statusMessage = if (granted) current.statusMessage else "AnkiDroid permission denied."
            )
        }
    }

    fun initialize() {
        val installed = anki.isInstalled()
        _state.update {
            it.copy(
                isAnkiInstalled = installed,
            )
        }
        if (!installed) {
            _state.update { current -> current.copy(statusMessage = "AnkiDroid is not installed.") }
        }
    }

    fun loadDecks() {
        val decks = anki.listDecks()
        // Deck choice order: the stored preferred id, then a deck named "Spanish" in any case,
        // then the first deck. It is null only when no decks exist.
        val preferredDeck = decks.firstOrNull { it.id == preferredDeckStore.get() }
            ?: decks.firstOrNull { it.name.equals("Spanish", ignoreCase = true) }

        _state.update {
            it.copy(
                decks = decks,
                selectedDeckId = preferredDeck?.id ?: decks.firstOrNull()?.id,
                statusMessage = if (decks.isEmpty()) "No decks found in AnkiDroid." else "",
            )
        }

        // Media mirroring is launched again on every deck load, and its progress callback is
        // ignored.
        startBackgroundBackfill()
    }

    fun startBackgroundBackfill() {
        viewModelScope.launch {
            anki.mirrorAllAnkiMedia { _, _ -> }
        }
    }

    fun selectDeck(deckId: Long) {
        // The choice is persisted before the state changes, so a later loadDecks selects this deck
        // again.
        preferredDeckStore.set(deckId)
        _state.update { it.copy(selectedDeckId = deckId) }
    }

    fun startReviewDeck(deckId: Long) {
        loadReviewDeck(deckId)
    }

    private fun loadReviewDeck(deckId: Long) {
        // This holds the deck entry, not its name. It is null when the deck is missing from
        // reviewDecks, and then the messages fall back to "that deck" or an empty name.
        val deckName = _state.value.reviewDecks.firstOrNull { it.id == deckId }
        // Marking the deck opened and resetting its queue run synchronously, before the card fetch
        // is launched.
        reviewDeckRecency.markOpened(deckId)

        // Drop any queued review entries left over for this deck.
        anki.resetReviewQueue(deckId)

        viewModelScope.launch {
            logDebug("loadReviewDeck deckId=$deckId deckName=${deckName?.name}")
            _state.update {
                it.copy(
                    statusMessage = "",
                    isLoading = true,
                    isSubmittingReview = false,
                )
            }
            anki.getNextReviewCard(deckId)
                .onSuccess { reviewCard ->
                    if (reviewCard == null) {
                        logDebug("loadReviewDeck deckId=$deckId -> no card returned")
                        val refreshedDecks = refreshReviewDecksAfterCompletion(deckId)
                        _state.update {
                            it.copy(
                                isLoading = false,
                                isSubmittingReview = false,
                                isRefreshingReview = false,
                                screen = AppScreen.REVIEW_DECKS,
                                reviewDecks = refreshedDecks,
                                reviewSession = null,
                                statusMessage = "No cards due in ${deckName?.name ?: "that deck"}.",
                            )
                        }
                    } else {
                        logDebug("loadReviewDeck deckId=$deckId -> noteId=${reviewCard.noteId} ord=${reviewCard.cardOrd} q=${reviewCard.question.take(80)}")
                        setReviewCard(
                            deckId = deckId,
                            deckName = deckName?.name.orEmpty(),
                            reviewCard = reviewCard,
                        )
                    }
                }
                .onFailure { error ->
                    logError("loadReviewDeck deckId=$deckId failed", error)
                    // On failure the screen and any current review session stay as they were.
                    _state.update {
                        it.copy(
                            isLoading = false,
                            isSubmittingReview = false,
                            statusMessage = error.message ?: "Failed to load review card.",
                        )
                    }
                }
        }
    }

    fun showReviewAnswer() {
        _state.update {
            it.copy(
                reviewSession = it.reviewSession?.copy(
                    showAnswer = true,
                )
            )
        }
    }
}
