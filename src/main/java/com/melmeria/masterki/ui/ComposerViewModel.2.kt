package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import com.melmeria.masterki.appblocking.AppBlockingDataSource
import com.melmeria.masterki.background.DraftGenerationDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds all screen state in one StateFlow. The defaults let it run with no app blocking and no
 * theme persistence.
 */
class ComposerViewModel(
    private val draftGeneration: DraftGenerationDataSource,
    private val appBlocking: AppBlockingDataSource = NoOpAppBlockingDataSource,
    private val themePreferenceStore: ThemePreferenceStore? = null,
    initialState: ComposerUiState = ComposerUiState(),
) : ViewModel() {
    private val _state = MutableStateFlow(initialState)

    fun setAppBlockingEnabled(enabled: Boolean) {
        val updatedSettings = appBlocking.setEnabled(enabled)
        _state.update {
            it.copy(
                appBlockingSettings = updatedSettings,
                statusMessage = if (enabled) {
                    // The message depends on whether the monitor can run with the settings as
                    // returned, not only on the requested flag.
                    if (updatedSettings.monitorDecision.canRun) {
                        "App blocking enabled."
                    } else {
                        "App blocking enabled. Finish setup below."
                    }
                } else {
                    "App blocking disabled."
                },
            )
        }
    }

    fun openAppBlockingApps() {
        _state.update {
            it.copy(
                currentScreen = AppScreen.APP_BLOCKING_APPS,
                appBlockingSettings = appBlocking.refresh(),
                availableAppBlockingApps = appBlocking.listAvailableApps(),
            )
        }
    }

    fun openAppBlockingDecks() {
        _state.update {
            it.copy(
                currentScreen = AppScreen.APP_BLOCKING_DECKS,
                appBlockingSettings = appBlocking.refresh(),
                availableAppBlockingDecks = appBlocking.listAvailableDecks(),
            )
        }
    }

    fun toggleAppBlockingPackage(packageName: String) {
        // The set is built from the current state and passed to the data source. The returned
        // settings, not the local set, become the new state.
        val selected = _state.value.appBlockingSettings.blockedPackages.toMutableSet()
        // add returns false when the package is already present, so a second toggle removes it.
        if (!selected.add(packageName)) {
            selected.remove(packageName)
        }
        _state.update { it.copy(appBlockingSettings = appBlocking.setBlockedPackages(selected)) }
    }

    fun toggleAppBlockingDeck(deckId: Long) {
        val selected = _state.value.appBlockingSettings.selectedDeckIds.toMutableSet()
        if (!selected.add(deckId)) {
            selected.remove(deckId)
        }
        // Decks are listed again after each selection change. Package toggles do not re-list apps.
        _state.update {
            it.copy(
                appBlockingSettings = appBlocking.setSelectedDeckIds(selected),
                availableAppBlockingDecks = appBlocking.listAvailableDecks(),
            )
        }
    }

    fun onFrontChange(value: String) {
        _state.update {
            val updated = it.cards.toMutableList()
            // With no cards, the edit is dropped. Editing a card clears its error message.
            if (updated.isNotEmpty()) {
                updated[it.currentCardIndex] = updated[it.currentCardIndex].copy(front = value, errorMessage = null)
            }
            it.copy(cards = updated)
        }
    }

    fun onBackChange(value: String) {
        _state.update {
            val updated = it.cards.toMutableList()
            if (updated.isNotEmpty()) {
                updated[it.currentCardIndex] = updated[it.currentCardIndex].copy(back = value, errorMessage = null)
            }
            it.copy(cards = updated)
        }
    }

    fun selectCardIndex(index: Int) {
        _state.update {
            // Out-of-range indexes leave the state unchanged.
            if (index in 0 until it.cards.size) {
                it.copy(currentCardIndex = index)
            } else {
                it
            }
        }
    }

    fun openCardPreview() {
        val current = _state.value
        // Preview opens only when there is a current card.
        if (current.currentCard == null) return
        _state.update {
            it.copy(
                currentScreen = AppScreen.CARD_PREVIEW,
                previewCardIndex = it.currentCardIndex,
                isPreviewBackVisible = false,
            )
        }
    }

    fun revealCardPreviewBack() {
        _state.update {
            // Reveal works only on the preview screen and only once.
            if (it.currentScreen == AppScreen.CARD_PREVIEW && !it.isPreviewBackVisible) {
                it.copy(isPreviewBackVisible = true)
            } else {
                it
            }
        }
    }

    fun closeCardPreview() {
        _state.update {
            // With no cards, lastIndex is -1 and coerceIn(0, -1) would throw, so the upper bound
            // is floored at 0. For example, a preview index of 5 with 3 cards returns to index 2.
            val safeIndex = it.previewCardIndex.coerceIn(0, maxOf(it.cards.lastIndex, 0))
            it.copy(
                currentScreen = AppScreen.COMPOSER,
                currentCardIndex = safeIndex,
                isPreviewBackVisible = false,
            )
        }
    }

    fun removeCard(index: Int) {
        _state.update {
            // The composer always keeps at least one card, so removing the only card does nothing.
            if (it.cards.size <= 1) {
                return@update it
            }

            val updated = it.cards.toMutableList()
            updated.removeAt(index)

            // Removing the selected last card moves the selection back by one. For example, with 3
            // cards and index 2 selected, removing it leaves index 1. An index below the removed
            // one is kept unchanged.
            val newIndex = if (it.currentCardIndex >= updated.size) {
                updated.size - 1
            } else {
                it.currentCardIndex
            }

            it.copy(
                cards = updated,
                currentCardIndex = newIndex,
                statusMessage = "Card removed. ${updated.size} card(s) remaining.",
            )
        }
    }

    fun startNewCard() {
        _state.update { current ->
            current.copy(
                currentScreen = AppScreen.COMPOSER,
                cards = listOf(CardState()),
                currentCardIndex = 0,
                statusMessage = "",
                isLoading = false,
                activeDraftRequestId = null,
            )
        }
    }

    fun openCustomInstructionsDialog() {
        _state.update { current ->
            current.copy(
                showCustomInstructionsDialog = true,
            )
        }
    }

    fun closeCustomInstructionsDialog() {
        _state.update { current ->
            current.copy(
                showCustomInstructionsDialog = false,
            )
        }
    }

    fun saveCustomInstructions(value: String) {
        // Input is trimmed, then capped at 200 characters. Whitespace-only input is saved as blank
        // and reported as cleared.
        val trimmed = value.trim().take(200)
        _state.update { current ->
            current.copy(
                customInstructionsPreferenceInput = trimmed,
                showCustomInstructionsDialog = false,
                statusMessage = if (trimmed.isBlank()) {
                    "Custom LLM instructions cleared."
                } else {
                    "Custom LLM instructions saved."
                },
            )
        }
    }

    fun clearCustomInstructions() {
        _state.update { current ->
            current.copy(
                customInstructionsPreferenceInput = "",
                showCustomInstructionsDialog = false,
                statusMessage = "Custom LLM instructions cleared.",
            )
        }
    }

    fun setThemeMode(mode: String) {
        // The state changes even without a store, so the theme then lasts only for this view
        // model.
        themePreferenceStore?.setThemeMode(mode)
        _state.update { current ->
            current.copy(themeModePreference = mode)
        }
    }

    fun startFromPastedText(text: String) {
        val trimmed = text.trim()
        // Blank pasted text reports a message, while blank selected text is ignored silently.
        if (trimmed.isBlank()) {
            _state.update {
                it.copy(
                    statusMessage = "No text provided.",
                )
            }
            return
        }

        enqueueBackgroundDraft(text = trimmed)
    }

    fun draftFromSelectedText(selectedText: String) {
        val text = selectedText.trim()
        if (text.isBlank()) return
        enqueueBackgroundDraft(text = text)
    }

    fun cancelDraftGeneration() {
        val current = _state.value
        // The id is read before the state is reset and stored as lastHandledDraftRequestId. When
        // no request was active, the previous handled id is kept.
        val cancelledRequestId = current.activeDraftRequestId
        stopLoadingProgressSimulation()
        draftGeneration.cancelDraft(cancelledRequestId)
        _state.update {
            it.copy(
                isLoading = false,
                activeDraftRequestId = null,
                statusMessage = "Flashcard generation canceled.",
                generationProgressPercent = null,
                cards = listOf(CardState()),
                currentCardIndex = 0,
                currentScreen = AppScreen.HOME,
                lastHandledDraftRequestId = cancelledRequestId ?: it.lastHandledDraftRequestId,
            )
        }
    }

}
