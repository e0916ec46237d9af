/*
 * Renders a card's "Add Images" section. It shows a heading, a two-by-two grid of buttons (AI
 * generation, image search, phone import and drawing), and a small progress line while an image is
 * being produced and none is selected yet. The class keeps the card, the composer UI state and the
 * callbacks given at construction, and invoke draws from them. User actions leave only through the
 * callbacks, so this code changes no state itself. Which buttons are enabled and which progress
 * message shows are read again from card and state on each recomposition.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * All inputs are read-only, and selectedTextForImageSearch is handed to onOpenImageSearch
 * unchanged.
 */
class CardColumnContent(
    private val card: CardState,
    private val state: ComposerViewModel.ComposerUiState,
    private val onGenerateAiImage: () -> Unit,
    private val onOpenImageSearch: (String) -> Unit,
    private val selectedTextForImageSearch: String,
    private val onOpenPhoneImageDialog: () -> Unit,
    private val onOpenDraw: () -> Unit,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Add Images",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            // Image source buttons are only offered while the card is not yet in Anki
            if (!card.addedToAnki) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Disabled while card.isGeneratingAiImage is true, so a second generation
                    // cannot be started from here while one runs. weight(1f) splits the row evenly
                    // with the search button.
                    OutlinedButton(
                        onClick = onGenerateAiImage,
                        enabled = !card.isGeneratingAiImage,
                        modifier = Modifier.weight(1f),
                        content = { AiImageButtonContent(card) }
                    )
                    // remember is keyed on both the callback and the selected text, so the lambda
                    // is rebuilt whenever either changes. Without both keys, a click could search
                    // with outdated text. The inner braces make the remembered value a lambda
                    // rather than the result of calling onOpenImageSearch.
                    val openImageSearchSelectedText = remember(onOpenImageSearch, selectedTextForImageSearch) {
                        {
                            onOpenImageSearch(selectedTextForImageSearch)
                        }
                    }
                    OutlinedButton(
                        onClick = openImageSearchSelectedText,
                        modifier = Modifier.weight(1f),
                        content = { ImageSearchButtonContent() }
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Enablement comes from state.isImportingPhoneImage, which lives on the shared
                    // UI state rather than on this card.
                    OutlinedButton(
                        onClick = onOpenPhoneImageDialog,
                        enabled = !state.isImportingPhoneImage,
                        modifier = Modifier.weight(1f),
                        content = { PhoneImageButtonContent(state) }
                    )
                    OutlinedButton(
                        onClick = onOpenDraw,
                        modifier = Modifier.weight(1f),
                        content = { DrawButtonContent() }
                    )
                }

            }
            // Progress rows are shown only when the card has no selected image URLs. Once any URL
            // is present, nothing appears here, even if an import or generation is still in
            // progress.
            val imageUrls = card.selectedImageUrls
            if (imageUrls.isEmpty()) {
                // The phone import check comes first, so when both flags are true only the import
                // message is shown.
                if (state.isImportingPhoneImage) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Text(
                            "Importing image from phone...",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else if (card.isGeneratingAiImage) {
                    // This row has the same layout as the import row; only its message differs.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Text(
                            "Generating AI image...",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
