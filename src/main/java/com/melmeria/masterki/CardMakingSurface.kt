/*
 * Routes the card-making and settings screens of the shared UI state to their composables, and
 * builds the composer with its overlays. Each callback is a small class built on the activity's
 * view model, or on the activity itself for the phone picker and camera. Each is kept with
 * remember, so the same object survives recompositions. In the composer, drafting progress or
 * image search each replace everything else. Otherwise the pager page, the pager and the phone,
 * prompt and draw dialogs are composed together, and a dialog appears only while its flag is set.
 * The phone-image chooser's open flag lives here in composition, shared between the page and the
 * chooser dialog.
 */
package com.melmeria.masterki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.melmeria.masterki.ui.AppScreen
import com.melmeria.masterki.ui.CardPreviewScreen
import com.melmeria.masterki.ui.ComposerContentPagerPage
import com.melmeria.masterki.ui.ComposerScreen
import com.melmeria.masterki.ui.ComposerViewModel
import com.melmeria.masterki.ui.DrawDialog
import com.melmeria.masterki.ui.DraftingProgress
import com.melmeria.masterki.ui.ImagePromptDialog
import com.melmeria.masterki.ui.ImageSearchPanel
import com.melmeria.masterki.ui.PhoneImageChooserDialog
import com.melmeria.masterki.ui.SettingsScreen
import com.melmeria.masterki.ui.TextEntryScreen

/** The screens for making cards and the settings: PASTE_TEXT, TYPE_TEXT, COMPOSER, CARD_PREVIEW, SETTINGS. */
@Composable
internal fun CardMakingSurface(state: ComposerViewModel.ComposerUiState, activity: MainActivity) {
    // Every remember below is keyed on this view model, so the callback objects are rebuilt only
    // if the activity hands out a different one.
    val viewModel = activity.viewModel
    // Screens other than these five draw nothing here; MainActivitySurfaceContent sends only these
    // five to this function.
    when (state.currentScreen) {
        // Both text screens share one composable and one start-drafting callback; only the title
        // differs, picked from the current screen.
        AppScreen.PASTE_TEXT, AppScreen.TYPE_TEXT -> TextEntryScreen(
            title = if (state.currentScreen == AppScreen.PASTE_TEXT) "Paste text" else "Type text",
            onStartDrafting = remember(viewModel) { StartFromPastedTextFunction(viewModel) },
        )
        AppScreen.COMPOSER -> ComposerSurface(state, activity)
        AppScreen.CARD_PREVIEW -> CardPreviewScreen(
            state = state,
            onRevealBack = remember(viewModel) { RevealCardPreviewBackFunction(viewModel) },
            onClose = remember(viewModel) { CloseCardPreviewFunction(viewModel) },
        )
        AppScreen.SETTINGS -> SettingsScreen(
            state = state,
            onSetThemeMode = remember(viewModel) { SetThemeModeAction(viewModel) },
            onOpenCustomInstructions = remember(viewModel) { OpenCustomInstructionsDialogRef(viewModel) },
            onCloseCustomInstructions = remember(viewModel) { CloseCustomInstructionsDialogRef(viewModel) },
            onSaveCustomInstructions = remember(viewModel) { SaveCustomInstructionsRef(viewModel) },
            onClearCustomInstructions = remember(viewModel) { ClearCustomInstructionsRef(viewModel) },
            onOpenAnkiWebLogin = remember(viewModel) { OpenAnkiWebLoginAction(viewModel) },
            onAnkiWebUsernameChange = remember(viewModel) { UpdateAnkiWebUsernameAction(viewModel) },
            onAnkiWebPasswordChange = remember(viewModel) { UpdateAnkiWebPasswordAction(viewModel) },
            onSaveAnkiWebLogin = remember(viewModel) { SaveAnkiWebCredentialsAndSyncAction(viewModel) },
            onCloseAnkiWebLogin = remember(viewModel) { CloseAnkiWebLoginAction(viewModel) },
            onSyncFromAnkiWeb = remember(viewModel) { SyncFromAnkiWebAction(viewModel) },
        )
        else -> Unit
    }
}

/** The composer: drafting progress while drafting, the image search while open, else the card pager and the image dialogs. */
@Composable
private fun ComposerSurface(state: ComposerViewModel.ComposerUiState, activity: MainActivity) {
    val viewModel = activity.viewModel
    // While a draft is being generated, the progress view with its cancel callback is the whole
    // composer; the early return skips the pager and every dialog below.
    if (state.isDraftingFromSelection) {
        DraftingProgress(state.loadingStep, remember(viewModel) { CancelDraftGenerationRef(viewModel) })
        return
    }
    // The image search panel likewise replaces the pager and dialogs; its load-more callback
    // always passes false to loadMoreImageSearch.
    if (state.isImageSearchOpen) {
        ImageSearchPanel(
            state = state,
            onQueryChange = remember(viewModel) { UpdateImageSearchQueryFunction(viewModel) },
            onSearch = remember(viewModel) { SearchImagesWithCurrentQueryFunction(viewModel) },
            onToggleImage = remember(viewModel) { ToggleSearchImageFunction(viewModel) },
            onLoadMore = { viewModel.loadMoreImageSearch(false) },
            onAddSelected = remember(viewModel) { AddSelectedInternetImagesFunction(viewModel) },
            onClose = remember(viewModel) { CloseImageSearchFunction(viewModel) },
        )
        return
    }
    // The page gets this flag to open the chooser, and PhoneImageChooserDialog reads and clears
    // it. Because it sits after the early returns, it is forgotten whenever drafting or image
    // search takes over, and it starts false again when the pager returns.
    val isPhoneImageDialogOpen = remember { mutableStateOf(false) }
    // Built once per composition; ComposerScreen calls it for each pager page with the pager scope
    // and page index.
    val page = ComposerContentPagerPage(
        state = state,
        onFrontChange = remember(viewModel) { OnFrontChangeRef(viewModel) },
        onBackChange = remember(viewModel) { OnBackChangeRef(viewModel) },
        onDeckSelected = remember(viewModel) { SelectDeckRef(viewModel) },
        onRemoveCard = remember(viewModel) { RemoveCardFunction(viewModel) },
        onGenerateAiImage = remember(viewModel) { OpenImagePromptDialogFunction(viewModel) },
        onOpenImageSearch = remember(viewModel) { OpenImageSearchFunction(viewModel) },
        onRemoveImage = remember(viewModel) { RemoveImageFunction(viewModel) },
        onOpenDraw = remember(viewModel) { OpenDrawDialogFunction(viewModel) },
        onOpenCardPreview = remember(viewModel) { OpenCardPreviewFunction(viewModel) },
        onAddMnemonic = remember(viewModel) { AddMnemonicFunction(viewModel) },
        onAddCurrentMnemonicToBack = remember(viewModel) { AddCurrentMnemonicToBackFunction(viewModel) },
        onClearMnemonic = remember(viewModel) { ClearMnemonicFunction(viewModel) },
        onRefreshMnemonic = remember(viewModel) { RefreshMnemonicFunction(viewModel) },
        onShowPreviousMnemonic = remember(viewModel) { ShowPreviousMnemonicAction(viewModel) },
        onShowNextMnemonic = remember(viewModel) { ShowNextMnemonicAction(viewModel) },
        onGenerateAudio = remember(viewModel) { GenerateAudioAction(viewModel) },
        onRemoveAudio = remember(viewModel) { RemoveAudioAction(viewModel) },
        onAddToAnki = remember(viewModel) { AddToAnkiAction(viewModel) },
        isPhoneImageDialogOpen = isPhoneImageDialogOpen,
    )
    ComposerScreen(
        state = state,
        page = { page(this, it) },
        onSelectCardIndex = remember(viewModel) { SelectCardIndexRef(viewModel) },
        onAddAllToAnki = remember(viewModel) { AddAllToAnkiAction(viewModel) },
    )
    // These two callbacks are built on the activity, not the view model, and are keyed on it.
    PhoneImageChooserDialog(
        isOpen = isPhoneImageDialogOpen,
        onPickImage = remember(activity) { LaunchPhoneImagePickerFunction(activity) },
        onTakePhoto = remember(activity) { LaunchCameraCaptureFunction(activity) },
    )
    // The prompt and draw dialogs are composed only while their flags are set, so their remembered
    // local state is dropped on close and starts fresh on the next open.
    if (state.isImagePromptDialogOpen) {
        ImagePromptDialog(
            state = state,
            onPromptChange = remember(viewModel) { UpdateImagePromptDialogTextFunction(viewModel) },
            onGenerate = remember(viewModel) { GenerateAiImageFromDialogFunction(viewModel) },
            onDismiss = remember(viewModel) { CloseImagePromptDialogFunction(viewModel) },
        )
    }
    // The drawn image reaches the view model as a ByteArray through onUpload.
    if (state.isDrawDialogOpen) {
        DrawDialog(
            isUploading = state.isUploadingDrawing,
            onUpload = remember(viewModel) { UploadDrawingFunction(viewModel) },
            onDismiss = remember(viewModel) { CloseDrawDialogFunction(viewModel) },
        )
    }
}
