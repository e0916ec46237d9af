package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import com.melmeria.masterki.anki.DeckOption
import com.melmeria.masterki.anki.ReviewDeckOption
import com.melmeria.masterki.appblocking.AppBlockingSelectableApp
import com.melmeria.masterki.appblocking.AppBlockingSettingsState
import com.melmeria.masterki.data.ImageSearchItem

/**
 * Scoped to the Android ViewModel lifecycle, so this outlives configuration changes such as
 * rotation. Every ComposerUiState property is a val, so a change means building a new instance
 * with copy(). The default state starts with exactly one empty card, and currentCardIndex 0 points
 * at it, so the index is valid from the start. Nullable fields such as selectedDeckId,
 * loadingStep, reviewSession and imagePromptDialogCardIndex default to null. Busy flags default to
 * false, and the mirror counters mirrorProgress and mirrorTotal both start at 0.
 */
class ComposerViewModel : ViewModel() {

    // Holds the full UI state of the composer screen.
    data class ComposerUiState(
        val currentScreen: AppScreen = AppScreen.COMPOSER,
        val cards: List<CardState> = listOf(CardState.empty()),
        val currentCardIndex: Int = 0,
        val decks: List<DeckOption> = emptyList(),
        val selectedDeckId: Long? = null,
        val statusMessage: String = "",
        val toastMessage: String? = null,
        val isAnkiInstalled: Boolean = false,
        val hasAnkiPermission: Boolean = false,
        val isDraftingFromSelection: Boolean = false,
        val loadingStep: LoadingStep? = null,
        val isAddingAllToAnki: Boolean = false,
        val isImageSearchOpen: Boolean = false,
        val imageSearchQuery: String = "",
        val imageSearchItems: List<ImageSearchItem> = emptyList(),
        val imageSearchSelectedIds: Set<String> = emptySet(),
        val imageSearchCursor: Map<String, String>? = null,
        val imageSearchHasMore: Boolean = false,
        val imageSearchLoading: Boolean = false,
        val imageSearchError: String? = null,
        val isImportingSearchImages: Boolean = false,
        val isDrawDialogOpen: Boolean = false,
        val isUploadingDrawing: Boolean = false,
        val isImportingPhoneImage: Boolean = false,
        val isImagePromptDialogOpen: Boolean = false,
        val imagePromptDialogText: String = "",
        val imagePromptDialogCardIndex: Int? = null,
        val isGeneratingImagePrompt: Boolean = false,
        val customInstructions: String = "",
        val isCustomInstructionsDialogOpen: Boolean = false,
        val themeMode: String = ThemeMode.SYSTEM,
        val previewCardIndex: Int = 0,
        val isPreviewBackVisible: Boolean = false,
        val activeDraftRequestId: String? = null,
        val lastHandledDraftRequestId: String? = null,
        val reviewDecks: List<ReviewDeckOption> = emptyList(),
        val reviewSession: ReviewSessionState? = null,
        val isLoadingReviewCard: Boolean = false,
        val isSubmittingReviewAnswer: Boolean = false,
        val isDeletingReviewCard: Boolean = false,
        val isSavingReviewText: Boolean = false,
        val isSavingReviewMnemonic: Boolean = false,
        val appBlockingSettings: AppBlockingSettingsState = AppBlockingSettingsState(),
        val appBlockingAvailableApps: List<AppBlockingSelectableApp> = emptyList(),
        val appBlockingAvailableDecks: List<ReviewDeckOption> = emptyList(),
        val ankiMediaAccessNeeded: Boolean = false,
        val isMirroringMedia: Boolean = false,
        val mirrorProgress: Int = 0,
        val mirrorTotal: Int = 0,
        val mirrorStatus: String = "",
        val detectedAnkiPath: String = "",
        val isAnkiWebLoginDialogOpen: Boolean = false,
        val ankiWebUsername: String = "",
        val ankiWebPassword: String = "",
        val ankiWebLoginError: String = ""
    )

}
