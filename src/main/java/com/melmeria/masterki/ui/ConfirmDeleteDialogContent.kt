/*
 * Draws the body of a delete confirmation dialog as a composable lambda over ColumnScope: a title,
 * an explanation and a right-aligned row with Cancel and Delete buttons. The caller supplies the
 * dismiss and confirm callbacks and the isDeleting flag, so this class holds no state of its own.
 * The given ColumnScope is ignored, and the content builds its own padded Column instead.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp

/** Card body of the delete-review-card confirmation; both buttons are disabled while deleting. */
internal class ConfirmDeleteDialogContent(
    private val onDismiss: () -> Unit,
    private val isDeleting: Boolean,
    private val onConfirm: () -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The 20dp padding keeps the content off the card edge, and spacedBy(12dp) puts an equal
        // gap between the title, the message and the button row.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Delete card?",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            // This text describes the outcome, but the composable itself only calls onConfirm. The
            // deletion and the move to the next card happen in the caller's handler.
            Text(
                text = "This removes the current card from Anki and moves you to the next review card in this deck.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Arrangement.End pushes both buttons to the right edge, with Cancel placed before
            // Delete.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel only calls onDismiss and does not change isDeleting itself.
                TextButton(
                    onClick = onDismiss,
                    enabled = !isDeleting
                ) {
                    Text("Cancel")
                }
                // The Row has no spacing arrangement, so this 8dp spacer is the only gap between
                // the two buttons.
                Spacer(modifier = Modifier.width(8.dp))
                // The error container colour marks Delete as the destructive action, and onError
                // keeps its label readable on that background.
                Button(
                    onClick = onConfirm,
                    enabled = !isDeleting,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) {
                    Text("Delete")
                }
            }
        }
    }
}
