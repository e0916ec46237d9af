package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.anki.AnkiWebCredentialStore
import com.melmeria.masterki.anki.AnkiWebSyncService
import com.melmeria.masterki.anki.DeckOption
import com.melmeria.masterki.anki.ReviewDeckOption
import com.melmeria.masterki.appblocking.AppBlockingDataSource
import com.melmeria.masterki.appblocking.AppBlockingSelectableApp
import com.melmeria.masterki.appblocking.AppBlockingSettingsState
import com.melmeria.masterki.background.DraftGenerationDataSource
import com.melmeria.masterki.background.PendingReviewStoreDataSource
import com.melmeria.masterki.background.PreferredDeckDataSource
import com.melmeria.masterki.background.ReviewDeckRecencyDataSource
import com.melmeria.masterki.data.BackendDataSource
import com.melmeria.masterki.data.ImageSearchItem

/**
 * The last three dependencies default to null, so callers and the factory may omit them.
 */
class ComposerViewModel(
    private val backend: BackendDataSource,
    private val anki: AnkiGateway,
    private val draftGeneration: DraftGenerationDataSource,
    private val pendingReviewStore: PendingReviewStoreDataSource,
    private val reviewDeckRecency: ReviewDeckRecencyDataSource,
    private val preferredDeckStore: PreferredDeckDataSource,
    private val appBlocking: AppBlockingDataSource,
    private val ankiWebCredentials: AnkiWebCredentialStore? = null,
    private val ankiWebSync: AnkiWebSyncService? = null,
    private val themePreferenceStore: ThemePreferenceStore? = null,
) : ViewModel() {
    /**
     * Every field has a default, so ComposerUiState() is the initial state: Home screen, no cards,
     * theme "system". With cards empty, the default currentCardIndex of 0 points at no card.
     */
    data class ComposerUiState(
        val currentScreen: AppScreen = AppScreen.Home,
        val cards: List<CardState> = emptyList(),
        val currentCardIndex: Int = 0,
        val decks: List<DeckOption> = emptyList(),
        val selectedDeckId: Long? = null,
        val statusMessage: String = "",
        val toastMessage: String? = null,
        val isAnkiInstalled: Boolean = true,
        val hasAnkiPermission: Boolean = false,
        val isDraftingFromSelection: Boolean = false,
        val loadingStep: LoadingStep? = null,
        val isAddingAllToAnki: Boolean = false,
        val isImageSearchOpen: Boolean = false,
        val imageSearchQuery: String = "",
        val imageSearchItems: List<ImageSearchItem> = emptyList(),
        val imageSearchSelectedIds: Set<String> = emptySet(),
        val imageSearchCursor: Map<String, String> = emptyMap(),
        val imageSearchHasMore: Boolean = false,
        val imageSearchLoading: Boolean = false,
        val imageSearchError: String = "",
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
        val themeMode: String = "system",
        val previewCardIndex: Int = 0,
        val isPreviewBackVisible: Boolean = false,
        val activeDraftRequestId: String? = null,
        val lastHandledDraftRequestId: String? = null,
        val reviewDecks: List<ReviewDeckOption> = emptyList(),
        val reviewSession: ReviewSessionState = ReviewSessionState(),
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
        val ankiWebLoginError: String = "",
    )

    /**
     * ViewModelProvider cannot build a ViewModel with constructor arguments by itself, so this
     * factory holds the dependencies and passes them through.
     */
    class Factory(
        private val backend: BackendDataSource,
        private val anki: AnkiGateway,
        private val appBlocking: AppBlockingDataSource,
        private val draftGeneration: DraftGenerationDataSource,
        private val pendingReviewStore: PendingReviewStoreDataSource,
        private val reviewDeckRecency: ReviewDeckRecencyDataSource,
        private val preferredDeckStore: PreferredDeckDataSource,
        private val ankiWebCredentials: AnkiWebCredentialStore? = null,
        private val ankiWebSync: AnkiWebSyncService? = null,
        private val themePreferenceStore: ThemePreferenceStore? = null,
    ) : ViewModelProvider.Factory {
        // The cast to T holds because the check below only passes when T is ComposerViewModel or
        // one of its supertypes.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a request for a supertype such as ViewModel, and still
            // returns a ComposerViewModel.
            if (modelClass.isAssignableFrom(ComposerViewModel::class.java)) {
                // Arguments are positional in the ViewModel's parameter order, which differs from
                // this factory's (appBlocking comes seventh here, third in the factory). Every
                // dependency has a distinct type, so a misordered argument fails to compile rather
                // than swapping silently.
                return ComposerViewModel(
                    backend,
                    anki,
                    draftGeneration,
                    pendingReviewStore,
                    reviewDeckRecency,
                    preferredDeckStore,
                    appBlocking,
                    ankiWebCredentials,
                    ankiWebSync,
                    themePreferenceStore,
                ) as T
            }
            // Any other requested class fails immediately instead of returning a mismatched
            // instance.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
