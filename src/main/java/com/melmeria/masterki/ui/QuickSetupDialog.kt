/*
 * Shows a dismissable dialog with two status lines from ComposerUiState, each switching between a
 * confirmation and an instruction. It takes no action itself: both Done and a dismiss request call
 * onDismiss.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** First-launch setup: whether AnkiDroid is installed and its permission held. */
@Composable
internal fun QuickSetupDialog(state: ComposerViewModel.ComposerUiState, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Quick setup") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(if (state.isAnkiInstalled) "AnkiDroid is installed." else "Install AnkiDroid to add cards.")
                Text(if (state.hasAnkiPermission) "AnkiDroid access is granted." else "Allow MasterKi to access AnkiDroid.")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}
