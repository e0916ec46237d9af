/*
 * Shows an editor for custom card-generation instructions. The class's invoke operator draws it as
 * a composable. The text lives in a MutableState owned by the caller. The text field writes that
 * state on each edit, while the counter and both buttons read it, so every recomposition shows the
 * current value. Clear empties the shared state and then calls the clear callback. Save hands the
 * current text to the save callback without changing the state. Nothing here stores the text; that
 * is left to the callbacks.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class SettingsScreenCustomInstructions(
    private val customInstructionsText: MutableState<String>,
    private val onClearCustomInstructions: () -> Unit,
    private val onSaveCustomInstructions: (String) -> Unit,
) {
    /**
     * The operator lets a holder call the instance like a function, for example panel(), from
     * inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Custom instructions",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "Add instructions to guide card generation.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // The cap cuts typed or pasted input to 200 characters. A longer value set by the
            // caller is not trimmed until the next edit.
            OutlinedTextField(
                value = customInstructionsText.value,
                onValueChange = { customInstructionsText.value = it.take(ComposerViewModel.CUSTOM_INSTRUCTION_MAX_LENGTH) },
                placeholder = { Text("e.g., Use more cloze deletions for vocabulary") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 6,
                minLines = 3,
                shape = RoundedCornerShape(12.dp)
            )

            // Counts with String.length, the same unit that take uses, so after any edit the count
            // never passes the cap. For example, pasting 250 characters leaves exactly the cap and
            // the counter reads cap/cap.
            Text(
                text = "${customInstructionsText.value.length}/${ComposerViewModel.CUSTOM_INSTRUCTION_MAX_LENGTH}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.align(Alignment.End)
            )

            // End arrangement pushes both buttons to the right edge, with Clear placed before
            // Save.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Empties the local state before the callback runs, so the field and counter clear
                // even if the callback never touches the state. The callback gets no argument.
                TextButton(onClick = {
                    customInstructionsText.value = ""
                    onClearCustomInstructions()
                }) {
                    Text("Clear")
                }
                Spacer(Modifier.width(8.dp))
                // Sends the text as it stands, possibly empty, and leaves the field as it is. No
                // check runs here beyond the cap applied while typing.
                Button(onClick = {
                    onSaveCustomInstructions(customInstructionsText.value)
                }) {
                    Text("Save")
                }
            }
        }
    }
}
