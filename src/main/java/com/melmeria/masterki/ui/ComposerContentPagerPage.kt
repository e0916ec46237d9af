/*
 * Supplies the page content for a Compose horizontal pager. Each call looks up the card at the
 * page index in the composer UI state and passes it, with the card count and every stored
 * callback, to SingleCardComposer. The class holds the callbacks once so the pager can call the
 * same object for every page. The only state it writes is the phone-image-dialog flag it was
 * given.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Bridges one horizontal-pager cell to [SingleCardComposer]; pages without a card render nothing. */
internal class ComposerContentPagerPage(
    private val state: ComposerViewModel.ComposerUiState,
    private val onFrontChange: (String) -> Unit,
    private val onBackChange: (String) -> Unit,
    private val onDeckSelected: (Long) -> Unit,
    private val onRemoveCard: (Int) -> Unit,
    private val onGenerateAiImage: () -> Unit,
    private val onOpenImageSearch: (String) -> Unit,
    private val onRemoveImage: (String) -> Unit,
    private val onOpenDraw: () -> Unit,
    private val onOpenCardPreview: () -> Unit,
    private val onAddMnemonic: () -> Unit,
    private val onAddCurrentMnemonicToBack: () -> Unit,
    private val onClearMnemonic: () -> Unit,
    private val onRefreshMnemonic: () -> Unit,
    private val onShowPreviousMnemonic: () -> Unit,
    private val onShowNextMnemonic: () -> Unit,
    private val onGenerateAudio: () -> Unit,
    private val onRemoveAudio: () -> Unit,
    private val onAddToAnki: () -> Unit,
    private val isPhoneImageDialogOpen: MutableState<Boolean>
) : @Composable (PagerScope, Int) -> Unit {
    /**
     * Overriding invoke of the composable function type lets the pager call this object like a
     * lambda with its scope and page number; the PagerScope argument is never used.
     */
    @Composable
    override fun invoke(
        scope: PagerScope,
        page: Int
    ) {
        // getOrNull turns an index past the end into null, so the page draws nothing instead of
        // throwing; for example, page 3 with three cards (indices 0 to 2) returns early.
        val card = state.cards.getOrNull(page) ?: return
        // index and total let the card show its position, such as page 0 of 3. The image-dialog
        // callback is built here and wrapped in remember, so it keeps one identity across
        // recompositions of this page. It only sets the shared MutableState flag to true; nothing
        // in this class sets it back to false.
        SingleCardComposer(
            card = card,
            index = page,
            total = state.cards.size,
            state = state,
            onFrontChange = onFrontChange,
            onBackChange = onBackChange,
            onDeckSelected = onDeckSelected,
            onRemoveCard = onRemoveCard,
            onGenerateAiImage = onGenerateAiImage,
            onOpenImageSearch = onOpenImageSearch,
            onRemoveImage = onRemoveImage,
            onOpenDraw = onOpenDraw,
            onOpenImageDialog = remember { { isPhoneImageDialogOpen.value = true } },
            onOpenCardPreview = onOpenCardPreview,
            onAddMnemonic = onAddMnemonic,
            onAddCurrentMnemonicToBack = onAddCurrentMnemonicToBack,
            onClearMnemonic = onClearMnemonic,
            onRefreshMnemonic = onRefreshMnemonic,
            onShowPreviousMnemonic = onShowPreviousMnemonic,
            onShowNextMnemonic = onShowNextMnemonic,
            onGenerateAudio = onGenerateAudio,
            onRemoveAudio = onRemoveAudio,
            onAddToAnki = onAddToAnki
        )
    }
}
