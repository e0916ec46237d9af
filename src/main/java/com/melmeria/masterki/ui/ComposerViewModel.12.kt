package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.anki.AnkiWebCredentialStore
import com.melmeria.masterki.anki.AnkiWebSyncService
import com.melmeria.masterki.anki.ReviewDeckOption
import com.melmeria.masterki.background.ReviewDeckRecencyDataSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposerViewModel(
    private val anki: AnkiGateway,
    private val reviewDeckRecency: ReviewDeckRecencyDataSource,
    private val ankiWebCredentials: AnkiWebCredentialStore? = null,
    private val ankiWebSync: AnkiWebSyncService? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(ComposerUiState())
    val state: StateFlow<ComposerUiState> = _state.asStateFlow()

    // Image URLs already saved to Anki, keyed by (noteId, cardOrd).
    private val reviewImageUrlsByCard = mutableMapOf<Pair<Long, Int>, LinkedHashSet<String>>()

    /** Downloads media from AnkiWeb using the stored credentials. */
    fun syncFromAnkiWeb() {
        val sync = ankiWebSync ?: return
        val credentialStore = ankiWebCredentials ?: return
        // Without stored credentials the login is shown with a cleared error, and no network call
        // is made.
        if (!credentialStore.hasCredentials) {
            _state.update {
                it.copy(
                    showAnkiWebLogin = true,
                    ankiWebSyncError = "",
                )
            }
            return
        }
        // A new sync does not start while media mirroring is in progress.
        if (_state.value.isMirroringMedia) return
        viewModelScope.launch {
            // Counts reset to 0/0 until the first progress callback arrives.
            _state.update {
                it.copy(
                    isAnkiWebMediaSyncing = true,
                    mediaMirrorDone = 0,
                    mediaMirrorTotal = 0,
                    mediaMirrorProgress = "Connecting to AnkiWeb…",
                )
            }
            val result =
                sync.syncMedia(
                    credentialStore.username,
                    credentialStore.password,
                    onProgress = { done, total ->
                        _state.update {
                            it.copy(
                                mediaMirrorProgress = "Downloading images ($done/$total)…",
                                mediaMirrorDone = done,
                                mediaMirrorTotal = total,
                            )
                        }
                    },
                )
            result
                .onSuccess { syncResult ->
                    _state.update {
                        val message =
                            if (syncResult.downloaded > 0) {
                                "Downloaded ${syncResult.downloaded} images from AnkiWeb"
                            } else {
                                "All images already up to date"
                            }
                        // Bumping mediaAccessNonce gives the review session a new value, so
                        // observers see a change even when the card is otherwise the same.
                        it.copy(
                            isMirroringMedia = false,
                            isAnkiWebMediaSyncing = false,
                            mediaMirrorProgress = message,
                            reviewSession =
                                it.reviewSession?.copy(
                                    mediaAccessNonce = it.reviewSession.mediaAccessNonce + 1,
                                ),
                        )
                    }
                }.onFailure { error ->
                    val message = error.message ?: "Unknown error"
                    // Only IllegalArgumentException counts as bad credentials and reopens the
                    // login. Every other failure just shows its message.
                    val isAuthError = error is IllegalArgumentException
                    _state.update {
                        it.copy(
                            isAnkiWebMediaSyncing = false,
                            mediaMirrorProgress =
                                if (isAuthError) {
                                    "Login failed. Check your AnkiWeb credentials."
                                } else {
                                    "Sync failed: $message"
                                },
                            showAnkiWebLogin = isAuthError,
                            ankiWebSyncError =
                                if (isAuthError) {
                                    "Invalid username or password."
                                } else {
                                    ""
                                },
                        )
                    }
                }
        }
    }

    // Polls the deck list until the deck's review count drops below its count before the refresh.
    private suspend fun refreshReviewDecksAfterCompletion(deckId: Long): List<ReviewDeckOption> {
        val deckBeforeRefresh = _state.value.reviewDecks.firstOrNull { it.id == deckId }
        // A deck missing before the refresh gets Int.MAX_VALUE, so any refreshed count below that
        // ends polling on the first try.
        val reviewCountBeforeRefresh = deckBeforeRefresh?.reviewCount ?: Int.MAX_VALUE

        // Up to 8 reads with 400 ms between them, so at most 2.8 s of waiting. The last read has
        // no delay after it.
        repeat(8) { attempt ->
            val refreshedDecks = reviewDeckRecency.sort(anki.listReviewDecks())
            val deck = refreshedDecks.firstOrNull { it.id == deckId }
            // A deck that disappears after the refresh counts as 0 and ends polling, since it no
            // longer has reviews.
            if ((deck?.reviewCount ?: 0) < reviewCountBeforeRefresh) return refreshedDecks
            if (attempt < 7) {
                delay(400L)
            }
        }

        // If no drop is seen in time, one more fresh list is returned rather than failing.
        return reviewDeckRecency.sort(anki.listReviewDecks())
    }

    private fun persistReviewImagesIfNeeded(imageUrls: List<String>) {
        val session = _state.value.reviewSession ?: return
        if (imageUrls.isEmpty()) return
        val card = _state.value.currentCard ?: return

        // The session and card are captured before launching, so the write targets the card shown
        // at call time even if the user moves on.
        viewModelScope.launch {
            logDebug(
                "persistReviewImagesIfNeeded noteId=${session.noteId} ord=${session.cardOrd} imageUrls=${imageUrls.joinToString()} front=${card.front.take(60)} back=${card.back.take(60)}",
            )
            anki
                .syncReviewImages(
                    noteId = session.noteId,
                    front = card.front,
                    back = card.back,
                    imageUrls = imageUrls,
                ).onSuccess {
                    // URLs are recorded only after Anki accepts them. The set drops duplicates and
                    // keeps insertion order.
                    val existing =
                        reviewImageUrlsByCard.getOrPut(session.noteId to session.cardOrd) { linkedSetOf() }
                    existing += imageUrls

                    // If re-reading the card fails, the displayed card stays as it is, but the
                    // URLs remain recorded.
                    anki.getReviewCard(
                        noteId = session.noteId,
                        cardOrd = session.cardOrd,
                        buttonCount = session.buttonCount,
                        nextReviewTimes = session.nextReviewTimes,
                    ).getOrNull()?.let { refreshed ->
                        updateReviewCardAfterMediaPersist(refreshed)
                    }
                }.onFailure { error ->
                    _state.update {
                        it.copy(
                            error = error.message ?: "Failed to save image to Anki.",
                        )
                    }
                }
        }
    }

}
