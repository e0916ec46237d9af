package com.melmeria.masterki.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import com.melmeria.masterki.anki.ReviewCard
import com.melmeria.masterki.background.DraftGenerationDataSource
import com.melmeria.masterki.background.DraftGenerationSnapshot
import com.melmeria.masterki.background.PendingReviewStoreDataSource
import com.melmeria.masterki.data.BackendDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ComposerViewModel : ViewModel() {
    internal fun handleDraftSuccess(snapshot: DraftGenerationSnapshot) {
        // A snapshot whose requestId was already handled is ignored, so a result delivered twice
        // is applied only once.
        if (_state.value.lastHandledDraftRequestId == snapshot.requestId) return
        // A result for a request other than the active one is dropped. With no active request, any
        // unhandled result is accepted.
        if (_state.value.activeDraftRequestId != null && _state.value.activeDraftRequestId != snapshot.requestId) {
            return
        }
        stopLoadingProgressSimulation()
        _state.update {
            it.copy(
                loadingStep = LoadingStep.FINALIZING_CARDS
            )
        }

        val pendingSnapshot = pendingReviewStore.snapshots.value
        // Prefer the stored review queue when it holds more cards than the fresh draft result
        val shouldUsePendingSnapshot = pendingSnapshot.cards.size > snapshot.cards.size
        val cards = if (shouldUsePendingSnapshot) {
            pendingSnapshot.cards.map { it.toCardState() }
        } else {
            snapshot.cards.map {
                CardState(
                    front = it.front,
                    back = it.back,
                    imagePrompt = it.imagePrompt
                )
            }
        }
        _state.update {
            it.copy(
                screen = AppScreen.COMPOSER,
                cards = cards.ifEmpty { listOf(CardState()) },
                currentCardIndex = if (shouldUsePendingSnapshot) {
                    // lastIndex is -1 for an empty list, and coerceIn(0, -1) would throw, so the
                    // upper bound is kept at 0 or more.
                    pendingSnapshot.currentCardIndex.coerceIn(0, cards.lastIndex.coerceAtLeast(0))
                } else {
                    0
                },
                status = when {
                    cards.size > 1 && shouldUsePendingSnapshot -> "${cards.size} cards waiting for review."
                    // The else branch also covers an empty result, which shows the single
                    // placeholder card.
                    cards.size > 1 -> "${cards.size} cards created. Swipe to view all."
                    else -> "1 card waiting for review."
                },
                isDraftingFromSelection = false,
                loadingStep = null,
                lastHandledDraftRequestId = snapshot.requestId,
                activeDraftRequestId = null
            )
        }
        // The source is cleared only after state records the request as handled.
        draftGeneration.clear()
    }

    internal fun handleDraftFailure(snapshot: DraftGenerationSnapshot) {
        // Unlike success, there is no active-request check, so any unhandled failure ends the
        // loading state.
        if (_state.value.lastHandledDraftRequestId == snapshot.requestId) return
        stopLoadingProgressSimulation()
        _state.update {
            it.copy(
                status = snapshot.error ?: "Failed to create card drafts.",
                isDraftingFromSelection = false,
                loadingStep = null,
                lastHandledDraftRequestId = snapshot.requestId,
                activeDraftRequestId = null
            )
        }
        draftGeneration.clear()
    }

    private fun logDebug(message: String) {
        // Logging is wrapped so a failing Log call never reaches the caller.
        runCatching { Log.d("ComposerViewModel", message) }
    }

    private fun logError(message: String, throwable: Throwable? = null) {
        runCatching {
            if (throwable == null) {
                Log.e("ComposerViewModel", message)
            } else {
                Log.e("ComposerViewModel", message, throwable)
            }
        }
    }

    private fun ComposerUiState.resetImageSearch(query: String): ComposerUiState =
        copy(
            searchImageQuery = query,
            isSearchingImage = true,
            showImagePickerDialog = true,
            imageSearchResults = emptyList(),
            selectedSearchImages = emptySet(),
            imageGenerationProgress = null,
            isGeneratingImages = false,
            imageError = null
        )

    /**
     * Progress arriving after drafting has ended leaves the state unchanged.
     */
    private fun MutableStateFlow<ComposerUiState>.updateIfDrafting(step: LoadingStep) {
        update { current ->
            if (current.isDraftingFromSelection) {
                current.copy(loadingStep = step)
            } else {
                current
            }
        }
    }

    companion object {
        private val MNEMONIC_TECHNIQUES: List<String>

        private fun buildImagePrompt(front: String, back: String): String =
            "generate an image to visualise the information on this flashcard with $front on the front and $back on the back"
    }

    private val state: StateFlow<ComposerUiState>

    private val _state: MutableStateFlow<ComposerUiState>

    private val pendingReviewStore: PendingReviewStoreDataSource

    private val draftGeneration: DraftGenerationDataSource

    private val backend: BackendDataSource

    private fun applyGeneratedMnemonic(
        mnemonic: String,
        refreshedReviewCard: ReviewCard?,
        statusMessage: String
    ) {
        _state.update { current ->
            val updatedCards = current.cards.toMutableList()
            val currentIndex = current.currentCardIndex
            // If the index is out of range, cards stay unchanged but the status is still set.
            if (currentIndex in updatedCards.indices) {
                // The new mnemonic is appended and selected; a history of 2 becomes 3, with index
                // 2.
                val updatedHistory = updatedCards[currentIndex].mnemonicHistory + mnemonic
                updatedCards[currentIndex] = updatedCards[currentIndex].copy(
                    front = refreshedReviewCard?.question ?: updatedCards[currentIndex].front,
                    back = refreshedReviewCard?.answer ?: updatedCards[currentIndex].back,
                    mnemonicHistory = updatedHistory,
                    currentMnemonicIndex = updatedHistory.lastIndex,
                    isGeneratingMnemonic = false
                )
            }
            // With no refreshed card, or no open session, the session is left unchanged.
            val updatedReviewSession = if (refreshedReviewCard != null) {
                current.reviewSession?.copy(
                    front = refreshedReviewCard.question,
                    back = refreshedReviewCard.answer,
                    frontHtml = refreshedReviewCard.questionHtml,
                    backHtml = refreshedReviewCard.answerHtml,
                    mediaFiles = refreshedReviewCard.mediaFiles,
                    isAnswerShown = true
                ) ?: current.reviewSession
            } else {
                current.reviewSession
            }
            current.copy(
                cards = updatedCards,
                status = statusMessage,
                reviewSession = updatedReviewSession,
                isGeneratingMnemonic = false
            )
        }
    }

    private fun updateReviewCardAfterMnemonicPersist(
        refreshedReviewCard: ReviewCard,
        statusMessage: String
    ) {
        _state.update { current ->
            val updatedCards = current.cards.toMutableList()
            val currentIndex = current.currentCardIndex
            if (currentIndex in updatedCards.indices) {
                updatedCards[currentIndex] = updatedCards[currentIndex].copy(
                    front = refreshedReviewCard.question,
                    back = refreshedReviewCard.answer,
                    isGeneratingMnemonic = false
                )
            }
            current.copy(
                cards = updatedCards,
                status = statusMessage,
                reviewSession = current.reviewSession?.copy(
                    front = refreshedReviewCard.question,
                    back = refreshedReviewCard.answer,
                    frontHtml = refreshedReviewCard.questionHtml,
                    backHtml = refreshedReviewCard.answerHtml,
                    mediaFiles = refreshedReviewCard.mediaFiles,
                    isAnswerShown = true
                ),
                isGeneratingMnemonic = false
            )
        }
    }

    /**
     * The mnemonic goes before the back, separated by a blank line: "M" and "B" give "M\n\nB".
     */
    private fun composeBackForAnki(card: CardState): String {
        val baseBack = card.back.trim()
        val mnemonic = card.currentMnemonic?.trim().orEmpty()

        return when {
            baseBack.isBlank() -> mnemonic
            mnemonic.isBlank() -> baseBack
            // It is not prefixed again if the back already contains it.
            isCurrentMnemonicAppliedToBack(card) -> baseBack
            else -> "$mnemonic\n\n$baseBack"
        }
    }

    private suspend fun requestMnemonic(
        front: String,
        back: String,
        existingMnemonics: List<String>
    ): Result<String> {
        // Comparison uses normalized text, so formatting differences still count as duplicates.
        val normalizedExisting = existingMnemonics
            .map(::normalizeMnemonic)
            .filter { it.isNotBlank() }
            .toSet()

        var lastFailure: Throwable? = null
        var fallbackMnemonic: String? = null
        // Try each technique once; return the first mnemonic that is not a duplicate
        repeat(MNEMONIC_TECHNIQUES.size) { offset ->
            val technique = nextMnemonicTechnique(existingMnemonics.size, offset)
            val result = backend.generateMnemonic(front, back, technique)
            val mnemonic = result.getOrElse { throwable ->
                lastFailure = throwable
                // A failed call is remembered and the next technique is tried.
                return@repeat
            }
            val normalizedMnemonic = normalizeMnemonic(mnemonic)
            if (normalizedMnemonic.isBlank()) {
                return@repeat
            }
            if (normalizedMnemonic !in normalizedExisting) {
                // The normalized text is returned, not the raw backend reply.
                return Result.success(normalizedMnemonic)
            }
            // The first duplicate is kept, so a repeat is preferred over failing outright.
            if (fallbackMnemonic == null) {
                fallbackMnemonic = normalizedMnemonic
            }
        }

        // Failure is returned only when every attempt errored or was blank. It carries the last
        // error, or a generic one when no call threw.
        return fallbackMnemonic?.let { Result.success(it) }
            ?: Result.failure(
                lastFailure ?: RuntimeException("Could not generate memory aid.")
            )
    }
}
