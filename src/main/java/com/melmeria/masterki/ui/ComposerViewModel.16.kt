package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import com.melmeria.masterki.anki.DeckOption
import com.melmeria.masterki.anki.ReviewDeckOption
import com.melmeria.masterki.appblocking.AppBlockingSelectableApp
import com.melmeria.masterki.appblocking.AppBlockingSettingsState
import com.melmeria.masterki.data.ImageSearchItem

class ComposerViewModel : ViewModel() {

    // UI state of the composer: screen, cards, decks, image search, drawing, review and Anki login
    // data, plus values derived from the current card.
    data class ComposerUiState(
        val currentScreen: AppScreen = AppScreen.HOME,
        val cards: List<CardState> = listOf(CardState()),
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
        val imageSearchCursor: Map<String, String?>? = null,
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
        val themeMode: String = "light",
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
    ) {
        // getOrNull makes an index outside cards yield null instead of throwing. For example,
        // index 3 with two cards gives null. The default single CardState keeps index 0 valid at
        // start.
        val currentCard: CardState?
            get() = cards.getOrNull(currentCardIndex)

        // This is tracked apart from currentCardIndex, so previewing a card never changes which
        // card is being edited. An out-of-range index also yields null here.
        val previewCard: CardState?
            get() = cards.getOrNull(previewCardIndex)

        // This is an empty string when there is no current card, so callers need no null check.
        val front: String
            get() = currentCard?.front ?: ""

        val back: String
            get() = currentCard?.back ?: ""

        // This stays null both when the card has no prompt and when there is no current card; the
        // two cases cannot be told apart.
        val suggestedImagePrompt: String?
            get() = currentCard?.suggestedImagePrompt

        // This is an empty list, not null, when no card is selected.
        val selectedImageUrls: List<String>
            get() = currentCard?.selectedImageUrls ?: emptyList()

        val audioUrl: String?
            get() = currentCard?.audioUrl

        val currentMnemonic: String?
            get() = currentCard?.currentMnemonic

        // Progress flags live on each card, so switching cards shows that card's own status. With
        // no current card they read false.
        val isGeneratingMnemonic: Boolean
            get() = currentCard?.isGeneratingMnemonic ?: false

        val isGeneratingAiImage: Boolean
            get() = currentCard?.isGeneratingAiImage ?: false

        val isGeneratingAudio: Boolean
            get() = currentCard?.isGeneratingAudio ?: false

        // This is per card and separate from isAddingAllToAnki, which covers the whole batch.
        val isAddingToAnki: Boolean
            get() = currentCard?.isAddingToAnki ?: false
    }
}
