/*
 * Assembles the start screen in a padded column: a title row with the app-blocking status icon and
 * a settings button, then the create section, then a full-width review mode button. It only
 * forwards clicks to its callbacks, and it reads state solely to draw the app-blocking icon.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The start screen: the create row, review mode, and the app-blocking and settings icons.
 */
@Composable
internal fun HomeScreen(
    state: ComposerViewModel.ComposerUiState,
    onPasteText: () -> Unit,
    onTypeText: () -> Unit,
    onNewCard: () -> Unit,
    onOpenAppBlocking: () -> Unit,
    onOpenReviewMode: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Keying on the three callbacks rebuilds HomeCreateSection only when one of them changes, not
    // on every recomposition.
    val createRow = remember(onPasteText, onTypeText, onNewCard) { HomeCreateSection(onPasteText, onTypeText, onNewCard) }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the spare width, which pushes both icons to the end
            // of the row.
            Text(text = "MasterKi", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // The first call builds the icon content from state, and the trailing () draws it
            // inside the button.
            IconButton(onClick = onOpenAppBlocking) { AppBlockingStatusIcon(state)() }
            IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, contentDescription = "Settings") }
        }
        createRow()
        Button(onClick = onOpenReviewMode, modifier = Modifier.fillMaxWidth()) { Text("Review mode") }
    }
}
