package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** Settings: theme, custom instructions, AnkiWeb login and the information dialog with media sync. */
@Composable
internal fun SettingsScreen(
    state: ComposerViewModel.ComposerUiState,
    onSetThemeMode: (String) -> Unit,
    onOpenCustomInstructions: () -> Unit,
    onCloseCustomInstructions: () -> Unit,
    onSaveCustomInstructions: (String) -> Unit,
    onClearCustomInstructions: () -> Unit,
    onOpenAnkiWebLogin: () -> Unit,
    onAnkiWebUsernameChange: (String) -> Unit,
    onAnkiWebPasswordChange: (String) -> Unit,
    onSaveAnkiWebLogin: () -> Unit,
    onCloseAnkiWebLogin: () -> Unit,
    onSyncFromAnkiWeb: () -> Unit,
) {
    var isInformationOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)
        Text("Theme", style = MaterialTheme.typography.titleMedium)
        for ((mode, label) in listOf("system" to "System", "light" to "Light", "dark" to "Dark")) {
            Row(
                modifier = Modifier.fillMaxWidth().selectable(selected = state.themeMode == mode, onClick = { onSetThemeMode(mode) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = state.themeMode == mode, onClick = null)
                Text(label, modifier = Modifier.padding(start = 8.dp))
            }
        }
        Text("Custom instructions", style = MaterialTheme.typography.titleMedium)
        Text(state.customInstructions.ifBlank { "None" })
        OutlinedButton(onClick = onOpenCustomInstructions) { Text("Edit custom instructions") }
        Text("AnkiWeb", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = onOpenAnkiWebLogin) { Text("AnkiWeb login") }
        OutlinedButton(onClick = { isInformationOpen = true }) { Text("Information") }
    }
    if (state.isCustomInstructionsDialogOpen) {
        val text = remember { mutableStateOf(state.customInstructions) }
        Dialog(onDismissRequest = onCloseCustomInstructions) {
            Surface(shape = MaterialTheme.shapes.large) {
                SettingsScreenCustomInstructions(text, onClearCustomInstructions, onSaveCustomInstructions)()
            }
        }
    }
    if (state.isAnkiWebLoginDialogOpen) {
        AlertDialog(
            onDismissRequest = onCloseAnkiWebLogin,
            title = { Text("AnkiWeb login") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(state.ankiWebUsername, onAnkiWebUsernameChange, label = { Text("Username") }, singleLine = true)
                    OutlinedTextField(
                        state.ankiWebPassword,
                        onAnkiWebPasswordChange,
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    if (state.ankiWebLoginError.isNotBlank()) Text(state.ankiWebLoginError, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = { TextButton(onClick = onSaveAnkiWebLogin) { Text("Log in and sync") } },
            dismissButton = { TextButton(onClick = onCloseAnkiWebLogin) { Text("Cancel") } },
        )
    }
    if (isInformationOpen) {
        Dialog(onDismissRequest = { isInformationOpen = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                InformationDialogContent(
                    state.isMirroringMedia, state.mirrorTotal, state.mirrorProgress, state.mirrorStatus,
                    state.detectedAnkiPath, onSyncFromAnkiWeb, { isInformationOpen = false },
                ).Content()
            }
        }
    }
}
