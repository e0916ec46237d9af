/*
 * Shared icon-and-label content for the four image-source buttons on a card, two of which swap
 * their label while work is in progress.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Content of the image-source buttons in [CardColumnContent]: an icon and a one-line label. */
@Composable
private fun CardImageButtonLabel(icon: ImageVector, label: String) {
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    // One line with an ellipsis keeps each button one line tall for long labels.
    Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun AiImageButtonContent(card: CardState) {
    // The AI flag is per card, so only the card that is generating shows Generating...
    CardImageButtonLabel(Icons.Default.AutoAwesome, if (card.isGeneratingAiImage) "Generating..." else "AI Image")
}

@Composable
internal fun ImageSearchButtonContent() {
    CardImageButtonLabel(Icons.Default.ImageSearch, "Search")
}

@Composable
internal fun PhoneImageButtonContent(state: ComposerViewModel.ComposerUiState) {
    // The import flag belongs to the whole UI state, not the card, so every card's Phone button
    // reads Importing... during an import.
    CardImageButtonLabel(Icons.Default.PhotoCamera, if (state.isImportingPhoneImage) "Importing..." else "Phone")
}

@Composable
internal fun DrawButtonContent() {
    CardImageButtonLabel(Icons.Default.Brush, "Draw")
}
