/*
 * Renders the body of a dialog that edits a card's front and back text and prunes its photos,
 * packaged as a composable function object that takes a ColumnScope. Text edits write straight
 * into the caller's MutableState fields, and removing a photo deletes its source from the shared
 * keptImageSources list, so the caller owns all edit state and sees changes as they happen. Save
 * reads the current field values plus a copy of the kept sources and hands them to onSave, while
 * Cancel only calls onDismiss. While isSaving is true, every field and button is disabled.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ReviewEditTextDialogContent(
    private val maxDialogHeight: Dp,
    private val isSaving: Boolean,
    private val frontField: MutableState<String>,
    private val backField: MutableState<String>,
    private val images: List<ReviewEditableImage>,
    private val keptImageSources: SnapshotStateList<String>,
    private val onDismiss: () -> Unit,
    private val onSave: (String, String, List<String>) -> Unit,
) : (@Composable (ColumnScope) -> Unit) {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Caps the whole dialog at maxDialogHeight. Because the body below uses weight with fill =
        // false, short content keeps the dialog compact, and only content taller than the space
        // left after the action row starts to scroll.
        Column(
            modifier = Modifier
                .heightIn(max = maxDialogHeight)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Scrollable body; the action row below stays pinned at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Edit card text", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                // Each keystroke is stored as-is in the caller's state. No trimming or validation
                // happens here, so onSave receives exactly what was typed.
                OutlinedTextField(
                    value = frontField.value,
                    onValueChange = { frontField.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving,
                    label = { Text("Front") },
                )
                // minLines = 4 keeps the back field visibly larger than the front even when it is
                // empty.
                OutlinedTextField(
                    value = backField.value,
                    onValueChange = { backField.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving,
                    label = { Text("Back") },
                    minLines = 4,
                )
                // The Photos section appears only if the card started with images. Which of them
                // still show is decided by keptImageSources, not by images itself.
                if (images.isNotEmpty()) {
                    Text("Photos", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // Images are matched to kept entries by their source string and keep the order
                    // of images. For example, three images with one source removed leave two
                    // boxes.
                    val visibleImages = images.filter { it.source in keptImageSources }
                    // Once every photo has been removed, the header stays and this note replaces
                    // the list, so the user can see the back will have no photos.
                    if (visibleImages.isEmpty()) {
                        Text(
                            "No photos will remain on the back of this card.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        visibleImages.forEach { image ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(
                                        BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                                        RoundedCornerShape(12.dp),
                                    ),
                            ) {
                                EditDialogImage(image.model, Modifier.fillMaxWidth())
                                // Removing the source changes the snapshot list and triggers
                                // recomposition, which re-filters and drops this box. remove
                                // deletes only the first matching entry, so a source listed twice
                                // stays visible after one tap.
                                IconButton(
                                    onClick = { keptImageSources.remove(image.source) },
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(8.dp)
                                        .background(Color.Black.copy(alpha = 0.72f), CircleShape),
                                    enabled = !isSaving,
                                ) {
                                    Icon(
                                        Icons.Rounded.DeleteOutline,
                                        contentDescription = "Remove photo from card",
                                        tint = Color.White,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = onDismiss,
                    enabled = !isSaving,
                ) {
                    Text("Cancel")
                }
                Spacer(Modifier.width(8.dp))
                // toList copies the current kept sources, so the list passed to onSave is a
                // separate list from keptImageSources.
                Button(
                    onClick = {
                        onSave(frontField.value, backField.value, keptImageSources.toList())
                    },
                    enabled = !isSaving,
                ) {
                    // While saving, the label changes to show progress, and the button stays
                    // disabled to block repeat saves.
                    Text(if (isSaving) "Saving" else "Save")
                }
            }
        }
    }
}
