package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ComposerViewModel(
    private val anki: AnkiGateway
) : ViewModel() {
    private val _state = MutableStateFlow(ComposerUiState())
    val state: StateFlow<ComposerUiState> = _state.asStateFlow()
    /**
     * Tracks image URLs per review card, keyed by (noteId, cardOrd); LinkedHashSet keeps them in
     * insertion order without duplicates.
     */
    private val reviewImageUrlsByCard = mutableMapOf<Pair<Long, Int>, LinkedHashSet<String>>()

    fun saveReviewCardText(front: String, back: String, retainedImageSources: List<String>) {
        val session = _state.value.reviewSession ?: return
        val trimmedFront = front.trim()
        val trimmedBack = back.trim()
        if (trimmedFront.isBlank() || trimmedBack.isBlank()) {
            _state.update { it.copy(statusMessage = "Please enter both Front and Back.") }
            return
        }
        val key = session.noteId to session.cardOrd
        // Keep only the image URLs that are still referenced by the edited text.
        reviewImageUrlsByCard[key]?.let { existing ->
            reviewImageUrlsByCard[key] = LinkedHashSet(existing.filter { it in retainedImageSources })
        }
        // Only index 0 is updated, whatever currentCardIndex is; an empty card list is left as is.
        // If no URLs are tracked for this key, selectedImageUrls becomes empty.
        _state.update { state ->
            state.copy(
                cards = state.cards.toMutableList().also { cards ->
                    if (cards.isNotEmpty()) {
                        cards[0] = cards[0].copy(selectedImageUrls = reviewImageUrlsByCard[key].orEmpty().toList())
                    }
                }
            )
        }

        viewModelScope.launch {
            // Clears the old status and sets the busy flag before the gateway call. The success,
            // null-card and update-failure branches below all clear the flag.
            _state.update { it.copy(statusMessage = "", isUpdatingReviewCard = true) }
            anki.updateReviewCardText(
                noteId = session.noteId,
                front = trimmedFront,
                back = trimmedBack,
                retainedImageSources = retainedImageSources
            ).fold(
                onSuccess = {
                    anki.getReviewCard(
                        noteId = session.noteId,
                        cardOrd = session.cardOrd,
                        buttonCount = session.buttonCount,
                        nextReviewTimes = session.nextReviewTimes
                    ).onSuccess { card ->
                        if (card == null) {
                            // A null card means the text was saved but the view could not be
                            // refreshed, so the edited text stays on screen.
                            _state.update {
                                it.copy(
                                    statusMessage = "Card text updated, but could not refresh the card view.",
                                    isUpdatingReviewCard = false
                                )
                            }
                        } else {
                            // After a successful refresh, the tracked URLs are dropped and
                            // selectedImageUrls is emptied, because the question and answer now
                            // come from the refreshed card.
                            _state.update { state ->
                                reviewImageUrlsByCard.remove(session.noteId to session.cardOrd)
                                val cards = state.cards.toMutableList()
                                if (cards.isNotEmpty()) {
                                    val current = cards[0]
                                    cards[0] = current.copy(
                                        front = card.question,
                                        back = card.answer,
                                        selectedImageUrls = emptyList()
                                    )
                                }
                                state.copy(
                                    cards = cards,
                                    statusMessage = "Card text updated.",
                                    reviewSession = state.reviewSession?.copy(
                                        question = card.question,
                                        answer = card.answer,
                                        questionHtml = card.questionHtml,
                                        answerHtml = card.answerHtml,
                                        mediaFiles = card.mediaFiles,
                                        revealAnswer = true
                                    ),
                                    isUpdatingReviewCard = false
                                )
                            }
                        }
                    }
                },
                onFailure = {
                    _state.update { state ->
                        state.copy(
                            statusMessage = it.message ?: "Failed to update card text.",
                            isUpdatingReviewCard = false
                        )
                    }
                }
            )
        }
    }

    fun removeImage(url: String) {
        _state.update {
            val cards = it.cards.toMutableList()
            if (cards.isNotEmpty()) {
                val currentIndex = it.currentCardIndex
                val current = cards[currentIndex]
                // Removes every copy of url. This assumes currentCardIndex is in range whenever
                // the list is non-empty.
                cards[currentIndex] = current.copy(selectedImageUrls = current.selectedImageUrls.filterNot { candidate -> candidate == url })
            }
            it.copy(cards = cards)
        }
    }

    fun removeAudio() {
        _state.update {
            val cards = it.cards.toMutableList()
            if (cards.isNotEmpty()) {
                val currentIndex = it.currentCardIndex
                val current = cards[currentIndex]
                cards[currentIndex] = current.copy(attachedAudio = null)
            }
            it.copy(cards = cards)
        }
    }

    fun openImageSearch(queryOverride: String? = null) {
        val currentCard = _state.value.currentCard ?: return
        // A non-blank override wins. Otherwise the trimmed front is used; for example, an override
        // of "  " falls back to the front.
        val seedQuery = queryOverride?.trim().orEmpty().ifBlank { currentCard.front.trim() }
        if (seedQuery.isBlank()) {
            _state.update { it.copy(statusMessage = "Please enter Front text first.") }
            return
        }
        // The search state is reset before the first page is loaded, so paging starts from the
        // seed query.
        _state.update { it.resetImageSearch(seedQuery) }
        loadMoreImageSearch(reset = true)
    }

    /**
     * Only hides the search; the query, results and selections are kept.
     */
    fun closeImageSearch() {
        _state.update {
            it.copy(isImageSearchOpen = false)
        }
    }

    fun toggleSearchImage(itemId: String) {
        _state.update {
            val next = it.imageSearchSelectedIds.toMutableSet()
            if (itemId in next) next.remove(itemId) else next.add(itemId)
            it.copy(imageSearchSelectedIds = next)
        }
    }

    /**
     * Stores the query only; it does not start a search.
     */
    fun updateImageSearchQuery(query: String) {
        _state.update { it.copy(imageSearchQuery = query) }
    }

}
