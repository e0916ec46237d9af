package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import com.melmeria.masterki.anki.DeckOption
import com.melmeria.masterki.anki.ReviewCard
import com.melmeria.masterki.anki.ReviewDeckOption
import com.melmeria.masterki.appblocking.AppBlockingSelectableApp
import com.melmeria.masterki.appblocking.AppBlockingSettingsState
import com.melmeria.masterki.background.PendingReviewCard
import com.melmeria.masterki.background.PendingReviewSnapshot
import com.melmeria.masterki.data.ImageSearchItem

class ComposerViewModel : ViewModel() {

    data class ComposerUiState(
        val currentScreen: AppScreen,
        val cards: List<CardState>,
        val currentCardIndex: Int,
        val decks: List<DeckOption>,
        val selectedDeckId: Long?,
        val statusMessage: String,
        val toastMessage: String?,
        val isAnkiInstalled: Boolean,
        val hasAnkiPermission: Boolean,
        val isDraftingFromSelection: Boolean,
        val loadingStep: LoadingStep?,
        val isAddingAllToAnki: Boolean,
        val isImageSearchOpen: Boolean,
        val imageSearchQuery: String,
        val imageSearchItems: List<ImageSearchItem>,
        val imageSearchSelectedIds: Set<String>,
        val imageSearchCursor: Map<String, String>?,
        val imageSearchHasMore: Boolean,
        val imageSearchLoading: Boolean,
        val imageSearchError: String?,
        val isImportingSearchImages: Boolean,
        val isDrawDialogOpen: Boolean,
        val isUploadingDrawing: Boolean,
        val isImportingPhoneImage: Boolean,
        val isImagePromptDialogOpen: Boolean,
        val imagePromptDialogText: String,
        val imagePromptDialogCardIndex: Int?,
        val isGeneratingImagePrompt: Boolean,
        val customInstructions: String,
        val isCustomInstructionsDialogOpen: Boolean,
        val themeMode: String,
        val previewCardIndex: Int,
        val isPreviewBackVisible: Boolean,
        val activeDraftRequestId: String?,
        val lastHandledDraftRequestId: String?,
        val reviewDecks: List<ReviewDeckOption>,
        val reviewSession: ReviewSessionState?,
        val isLoadingReviewCard: Boolean,
        val isSubmittingReviewAnswer: Boolean,
        val isDeletingReviewCard: Boolean,
        val isSavingReviewText: Boolean,
        val isSavingReviewMnemonic: Boolean,
        val appBlockingSettings: AppBlockingSettingsState,
        val appBlockingAvailableApps: List<AppBlockingSelectableApp>,
        val appBlockingAvailableDecks: List<ReviewDeckOption>,
        val ankiMediaAccessNeeded: Boolean,
        val isMirroringMedia: Boolean,
        val mirrorProgress: Int,
        val mirrorTotal: Int,
        val mirrorStatus: String,
        val detectedAnkiPath: String,
        val isAnkiWebLoginDialogOpen: Boolean,
        val ankiWebUsername: String,
        val ankiWebPassword: String,
        val ankiWebLoginError: String
    )

    private fun buildReviewCardWithPrependedMnemonic(
        session: ReviewSessionState,
        mnemonic: String
    ): ReviewCard {
        val updatedAnswer = prependMnemonicToPlainText(baseBack = session.answer, mnemonic = mnemonic)
        // When no HTML answer exists, the plain answer is used as the HTML base so the mnemonic
        // still lands on the HTML side.
        val baseAnswerHtml = if (session.answerHtml.isNotBlank()) session.answerHtml else session.answer
        val updatedAnswerHtml = prependMnemonicToHtml(baseBackHtml = baseAnswerHtml, mnemonic = mnemonic)
        return ReviewCard(
            session.noteId,
            session.cardOrd,
            session.question,
            updatedAnswer,
            session.buttonCount,
            session.nextReviewTimes,
            session.mediaFiles,
            session.questionHtml,
            updatedAnswerHtml
        )
    }

    private fun prependMnemonicToPlainText(
        baseBack: String,
        mnemonic: String
    ): String {
        val normalizedBase = baseBack.trim()
        val normalizedMnemonic = mnemonic.trim()
        // If either side is blank, the other is returned alone, so no stray blank lines are left
        // at the edges. "m" and "b" give "m\n\nb".
        if (normalizedBase.isBlank()) return normalizedMnemonic
        if (normalizedMnemonic.isBlank()) return normalizedBase
        return "$normalizedMnemonic\n\n$normalizedBase"
    }

    private fun prependMnemonicToHtml(
        baseBackHtml: String,
        mnemonic: String
    ): String {
        // Escaping runs before the newline swap, so the inserted <br> tags stay markup while any
        // markup typed into the mnemonic shows as text.
        val safeMnemonicHtml = escapeMnemonicHtml(mnemonic.trim()).replace("\n", "<br>")
        val normalizedBaseHtml = baseBackHtml.trim()
        if (normalizedBaseHtml.isBlank()) return safeMnemonicHtml
        if (safeMnemonicHtml.isBlank()) return normalizedBaseHtml
        return "$safeMnemonicHtml<br><br>$normalizedBaseHtml"
    }

    private fun nextMnemonicTechnique(
        historySize: Int,
        offset: Int = 0
    ): String {
        // Cycles through the techniques; mod keeps the index non-negative.
        val index = (historySize + offset).mod(MNEMONIC_TECHNIQUES.size)
        return MNEMONIC_TECHNIQUES[index]
    }

    private fun isCurrentMnemonicAppliedToBack(card: CardState): Boolean {
        val currentMnemonic = card.currentMnemonic?.trim().orEmpty()
        val currentBack = card.back.trim()
        // Without this check an empty mnemonic would always count as applied, because every string
        // contains the empty string.
        if (currentMnemonic.isBlank() || currentBack.isBlank()) return false
        val normalizedMnemonic = normalizeForDuplicationCheck(currentMnemonic)
        val normalizedBack = normalizeForDuplicationCheck(currentBack)
        // Tags, entities, whitespace and case are ignored so that
        // formatting differences don't hide an existing mnemonic.
        return normalizedBack.contains(normalizedMnemonic)
    }

    private fun normalizeForDuplicationCheck(input: String): String {
        // Tags are stripped before entities are decoded, so a decoded &lt; can never be mistaken
        // for the start of a tag and removed.
        val withoutTags = input.replace(Regex("<[^>]*>"), "")
        val withoutEntities = withoutTags
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
        return withoutEntities
            .replace(Regex("\\s+"), "")
            .lowercase()
    }

    private fun escapeMnemonicHtml(input: String): String {
        // Adds a little headroom because each escaped character grows to several.
        val out = StringBuilder(input.length + 8)
        input.forEach { ch ->
            when (ch) {
                '&' -> out.append("&amp;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    private fun normalizeMnemonic(mnemonic: String): String {
        // Trims every line and drops blank ones. "  a \n\n b " becomes "a\nb".
        return mnemonic
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(separator = "\n")
            .trim()
    }

    private fun appendDistinctUrls(existing: List<String>, incoming: List<String>): List<String> {
        // Only incoming blanks are filtered. Existing entries keep their order, and distinct()
        // keeps the first copy of each repeat.
        return (existing + incoming.filter { it.isNotBlank() })
            .distinct()
    }

    fun toPendingReviewSnapshot(
        state: ComposerUiState
    ): PendingReviewSnapshot {
        val cards = state.cards.filter { it.hasMeaningfulContent() }
        // With no card worth keeping, an empty snapshot is returned and the deck selection is
        // dropped too.
        if (cards.isEmpty()) return PendingReviewSnapshot()
        return PendingReviewSnapshot(
            cards.map(::toPendingReviewCard),
            state.currentCardIndex.coerceIn(0, cards.lastIndex.coerceAtLeast(0)),
            state.selectedDeckId
        )
    }

    private fun toPendingReviewCard(card: CardState): PendingReviewCard {
        return PendingReviewCard(
            front = card.front,
            back = card.back,
            suggestedImagePrompt = card.suggestedImagePrompt,
            selectedImageUrls = card.selectedImageUrls,
            audioUrl = card.audioUrl,
            mnemonicHistory = card.mnemonicHistory,
            mnemonicHistoryIndex = card.mnemonicHistoryIndex,
            addedToAnki = card.addedToAnki
        )
    }

    private fun toCardState(card: PendingReviewCard): CardState {
        return CardState(
            front = card.front,
            back = card.back,
            suggestedImagePrompt = card.suggestedImagePrompt,
            selectedImageUrls = card.selectedImageUrls,
            audioUrl = card.audioUrl,
            mnemonicHistory = card.mnemonicHistory,
            mnemonicHistoryIndex = card.mnemonicHistoryIndex.coerceIn(-1, card.mnemonicHistory.lastIndex),
            addedToAnki = card.addedToAnki
        )
    }

    private fun CardState.hasMeaningfulContent(): Boolean {
        // A card that was only added to Anki still counts, so that flag survives a snapshot round
        // trip.
        return front.isNotBlank() ||
            back.isNotBlank() ||
            !suggestedImagePrompt.isNullOrBlank() ||
            selectedImageUrls.isNotEmpty() ||
            !audioUrl.isNullOrBlank() ||
            mnemonicHistory.isNotEmpty() ||
            addedToAnki
    }

    companion object {
        private val MNEMONIC_TECHNIQUES = emptyList<String>()

        private fun buildImagePrompt(front: String, back: String): String {
            return "generate an image to visualise the information on this flashcard with $front on the front and $back on the back"
        }
    }

}
