/*
 * Read-only study preview of previewCard. Revealing the back and closing are left to the
 * callbacks, and whether the back shows comes from isPreviewBackVisible.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The card as it will be studied: the front, then the back once revealed. */
@Composable
internal fun CardPreviewScreen(state: ComposerViewModel.ComposerUiState, onRevealBack: () -> Unit, onClose: () -> Unit) {
    // With no preview card nothing is drawn, not even the close button, so leaving relies on
    // system back.
    val card = state.previewCard ?: return
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onClose) { Text("Close preview") }
        Text(card.front, style = MaterialTheme.typography.headlineSmall)
        if (state.isPreviewBackVisible) {
            HorizontalDivider()
            Text(card.back, style = MaterialTheme.typography.bodyLarge)
            // Each selected image follows the back text at full width, at most 240 dp tall.
            for (url in card.selectedImageUrls) EditDialogImage(url, Modifier.fillMaxWidth().heightIn(max = 240.dp))
        } else {
            Button(onClick = onRevealBack, modifier = Modifier.fillMaxWidth()) { Text("Show back") }
        }
    }
}
