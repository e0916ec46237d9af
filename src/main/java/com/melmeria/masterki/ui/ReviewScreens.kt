package com.melmeria.masterki.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.melmeria.masterki.anki.ANKI_MEDIA_MIRROR_DIR
import com.melmeria.masterki.anki.extractImageSourceFromSnippet
import com.melmeria.masterki.anki.extractStandaloneMediaSnippets
import java.io.File

/** The decks to review, in the order given (most recently opened first), with their due counts. */
@Composable
internal fun ReviewDecksScreen(
    state: ComposerViewModel.ComposerUiState,
    onStartReviewDeck: (Long) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Text("Review", style = MaterialTheme.typography.headlineSmall) }
        items(state.reviewDecks, key = { it.id }) { deck ->
            OutlinedCard(
                onClick = { onStartReviewDeck(deck.id) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isLoadingReviewCard,
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(deck.name, style = MaterialTheme.typography.titleMedium)
                    Text("${deck.newCount} new · ${deck.learningCount} learning · ${deck.reviewCount} review")
                }
            }
        }
    }
}

/**
 * The card under review with its answer bar; once the answer shows, memory aid, AI image and audio
 * for the card. Edit and Delete open their dialogs.
 */
@Composable
internal fun ReviewSessionScreen(
    state: ComposerViewModel.ComposerUiState,
    onShowAnswer: () -> Unit,
    onAnswerReviewCard: (Int) -> Unit,
    onSaveReviewCardText: (String, String, List<String>) -> Unit,
    onDeleteCurrentReviewCard: () -> Unit,
    onAddMnemonic: () -> Unit,
    onAddCurrentMnemonicToBack: () -> Unit,
    onOpenImagePromptDialog: () -> Unit,
    onImagePromptChange: (String) -> Unit,
    onGenerateAiImage: () -> Unit,
    onCloseImagePromptDialog: () -> Unit,
    onGenerateAudio: () -> Unit,
) {
    val session = state.reviewSession
    val card = state.currentCard
    if (session == null || card == null) {
        Text("Loading", modifier = Modifier.padding(16.dp))
        return
    }
    val selectedText = remember { mutableStateOf<String?>(null) }
    val requestSelectedText = remember { mutableStateOf<(((String?) -> Unit) -> Unit)?>(null) }
    var isEditing by remember { mutableStateOf(false) }
    // Keyed on the note, so the confirmation closes once the next card replaces the deleted one.
    var isConfirmingDelete by remember(session.noteId) { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(session.deckName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { isEditing = true }) { Text("Edit") }
                TextButton(onClick = { isConfirmingDelete = true }) { Text("Delete") }
            }
            ReviewCardColumn(session, card, selectedText, requestSelectedText)
            if (session.isAnswerVisible) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(onClick = onAddMnemonic, enabled = !card.isGeneratingMnemonic, modifier = Modifier.weight(1f)) {
                        Text(if (card.isGeneratingMnemonic) "Generating..." else "Memory aid")
                    }
                    OutlinedButton(onClick = onOpenImagePromptDialog, enabled = !card.isGeneratingAiImage, modifier = Modifier.weight(1f)) {
                        AiImageButtonContent(card)
                    }
                    OutlinedButton(
                        onClick = onGenerateAudio,
                        enabled = !card.isGeneratingAudio && card.audioUrl == null,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(if (card.isGeneratingAudio) "Generating..." else if (card.audioUrl != null) "Audio added" else "Audio")
                    }
                }
                card.currentMnemonic?.let { mnemonic ->
                    Text(mnemonic, modifier = Modifier.padding(16.dp))
                    OutlinedButton(
                        onClick = onAddCurrentMnemonicToBack,
                        enabled = !state.isSavingReviewMnemonic,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    ) { Text("Add memory aid to back") }
                }
            }
        }
        ReviewSessionSurface(state, session, card, onShowAnswer, onAnswerReviewCard)
    }

    if (isEditing) {
        ReviewEditDialog(
            card = card,
            session = session,
            isSaving = state.isSavingReviewText,
            onDismiss = { isEditing = false },
            onSave = { front, back, keptImages ->
                onSaveReviewCardText(front, back, keptImages)
                isEditing = false
            },
        )
    }
    if (isConfirmingDelete) {
        Dialog(onDismissRequest = { if (!state.isDeletingReviewCard) isConfirmingDelete = false }) {
            Card {
                ConfirmDeleteDialogContent(
                    onDismiss = { isConfirmingDelete = false },
                    isDeleting = state.isDeletingReviewCard,
                    onConfirm = onDeleteCurrentReviewCard,
                )(this)
            }
        }
    }
    if (state.isImagePromptDialogOpen) {
        ImagePromptDialog(state, onImagePromptChange, onGenerateAiImage, onCloseImagePromptDialog)
    }
}

/** A remote image by its URL; a card's own media from the app's mirror of the Anki media. */
private fun reviewImageModel(context: Context, source: String): Any =
    if (source.contains("://")) source else File(File(context.filesDir, ANKI_MEDIA_MIRROR_DIR), source)

@Composable
private fun ReviewEditDialog(
    card: CardState,
    session: ReviewSessionState,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, List<String>) -> Unit,
) {
    val context = LocalContext.current
    val front = remember { mutableStateOf(card.front) }
    val back = remember { mutableStateOf(card.back) }
    val images = remember {
        // The images of the card's HTML (their src values), which the edit dialog can remove.
        extractStandaloneMediaSnippets(session.questionHtml + session.answerHtml)
            .mapNotNull(::extractImageSourceFromSnippet).distinct()
            .map { ReviewEditableImage(it, reviewImageModel(context, it)) }
    }
    val keptImageSources = remember { images.map { it.source }.toMutableStateList() }
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.9f).dp
    Dialog(onDismissRequest = { if (!isSaving) onDismiss() }) {
        Card {
            ReviewEditTextDialogContent(maxHeight, isSaving, front, back, images, keptImageSources, onDismiss, onSave)(this)
        }
    }
}
