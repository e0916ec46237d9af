package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Paste-text and type-text screens: the text to draft cards from and the button that starts drafting. */
@Composable
internal fun TextEntryScreen(title: String, onStartDrafting: (String) -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Text") },
            minLines = 5,
        )
        Button(onClick = { onStartDrafting(text) }, enabled = text.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            Text("Create cards")
        }
    }
}

/** Shown while the AI drafts cards: the current step and a cancel button. */
@Composable
internal fun DraftingProgress(loadingStep: LoadingStep?, onCancel: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CircularProgressIndicator()
        Text(
            when (loadingStep) {
                LoadingStep.ANALYZING_TEXT -> "Analyzing text..."
                LoadingStep.EXTRACTING_CONCEPTS -> "Extracting concepts..."
                LoadingStep.COMPOSING_CARDS -> "Composing cards..."
                LoadingStep.FINALIZING_CARDS -> "Finalizing cards..."
                else -> "Sending to AI..."
            },
        )
        OutlinedButton(onClick = onCancel) { Text("Cancel") }
    }
}
