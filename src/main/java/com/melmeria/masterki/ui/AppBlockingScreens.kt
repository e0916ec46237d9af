/*
 * Compose screens for app blocking, all drawn from appBlockingSettings and the available apps and
 * decks in the shared UI state. They hold no state of their own: every switch, button and row
 * reports through a callback, and what they show comes only from the state passed in. The settings
 * screen summarises the switch, the first missing permission, the monitor and the deck status. The
 * apps and decks screens are checkbox lists that toggle one package name or deck id per tap.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.melmeria.masterki.appblocking.AppBlockingMonitorBlockReason
import com.melmeria.masterki.appblocking.AppBlockingPermissionStep

/**
 * Caption for each permission step on the settings screen.
 */
private fun AppBlockingPermissionStep.label(): String =
    when (this) {
        AppBlockingPermissionStep.ANKI_DB -> "AnkiDroid database access"
        AppBlockingPermissionStep.NOTIFICATIONS -> "Notifications"
        AppBlockingPermissionStep.USAGE_ACCESS -> "Usage access"
        AppBlockingPermissionStep.OVERLAY -> "Display over other apps"
    }

/**
 * App blocking: the switch, the next permission still missing with a button that asks for it, the
 * monitor's state, what is still due, and the ways to the apps and decks lists.
 */
@Composable
internal fun AppBlockingSettingsScreen(
    state: ComposerViewModel.ComposerUiState,
    onSetEnabled: (Boolean) -> Unit,
    onGrantPermission: (AppBlockingPermissionStep) -> Unit,
    onOpenApps: () -> Unit,
    onOpenDecks: () -> Unit,
) {
    val settings = state.appBlockingSettings
    val deckStatus = settings.deckStatus
    // Only the step nextMissingStep returns is shown; null hides both the line and the button.
    val missingStep = settings.permissions.nextMissingStep()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("App blocking", style = MaterialTheme.typography.headlineSmall)
        // The whole row is toggleable with Role.Switch and the Switch has no handler, so a tap
        // anywhere on the row flips it and accessibility sees a single switch.
        Row(
            modifier = Modifier.fillMaxWidth().toggleable(settings.isEnabled, role = Role.Switch, onValueChange = onSetEnabled),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Block the chosen apps until the chosen decks are done", modifier = Modifier.weight(1f))
            Switch(checked = settings.isEnabled, onCheckedChange = null)
        }
        if (missingStep != null) {
            Text("Still needed: ${missingStep.label()}")
            Button(onClick = { onGrantPermission(missingStep) }) {
                // Usage access and the overlay are granted in system settings, hence Open
                // settings; the runtime permissions get Allow.
                Text(if (missingStep == AppBlockingPermissionStep.USAGE_ACCESS || missingStep == AppBlockingPermissionStep.OVERLAY) "Open settings" else "Allow")
            }
        }
        Text(
            "Monitor: " + when {
                settings.isMonitorRunning -> "running"
                settings.monitorDecision.blockReason == AppBlockingMonitorBlockReason.MISSING_PERMISSIONS -> "stopped, permissions missing"
                settings.monitorDecision.blockReason == AppBlockingMonitorBlockReason.MISSING_SELECTIONS -> "stopped, choose apps and decks"
                else -> "off"
            },
        )
        Text(
            when {
                settings.selectedDeckIds.isEmpty() -> "No decks chosen."
                !deckStatus.found -> "The chosen decks were not found in AnkiDroid."
                deckStatus.isComplete -> "The chosen decks are done."
                else -> "Still due in ${deckStatus.deckNames.joinToString()}: ${deckStatus.totalDue}"
            },
        )
        OutlinedButton(onClick = onOpenApps, modifier = Modifier.fillMaxWidth()) {
            // Labels are joined with commas; an empty list shows none.
            Text("Apps to block: " + settings.blockedAppLabels.joinToString().ifEmpty { "none" })
        }
        OutlinedButton(onClick = onOpenDecks, modifier = Modifier.fillMaxWidth()) {
            // Deck names come from deckStatus, not from selectedDeckIds, so this shows what that
            // status holds.
            Text("Decks to finish: " + deckStatus.deckNames.joinToString().ifEmpty { "none" })
        }
    }
}

/** The launchable apps, each checked when it is blocked. */
@Composable
internal fun AppBlockingAppsScreen(
    state: ComposerViewModel.ComposerUiState,
    onTogglePackage: (String) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item { Text("Apps to block", style = MaterialTheme.typography.headlineSmall) }
        // Rows are keyed by package name, so the list must not repeat a package; LazyColumn
        // rejects duplicate keys.
        items(state.appBlockingAvailableApps, key = { it.packageName }) { app ->
            CheckRow(app.label, app.packageName in state.appBlockingSettings.blockedPackages) { onTogglePackage(app.packageName) }
        }
    }
}

/** The Anki decks with their due counts, each checked when it must be finished first. */
@Composable
internal fun AppBlockingDecksScreen(
    state: ComposerViewModel.ComposerUiState,
    onToggleDeck: (Long) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item { Text("Decks to finish", style = MaterialTheme.typography.headlineSmall) }
        items(state.appBlockingAvailableDecks, key = { it.id }) { deck ->
            val due = deck.newCount + deck.learningCount + deck.reviewCount
            // The due count is new plus learning plus review, e.g. 3 + 2 + 10 gives Deck (15 due).
            CheckRow("${deck.name} ($due due)", deck.id in state.appBlockingSettings.selectedDeckIds) { onToggleDeck(deck.id) }
        }
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    // The row owns the toggle with Role.Checkbox and the Checkbox has no handler, so the row is
    // one tappable, accessible checkbox.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(checked, role = Role.Checkbox, onValueChange = { onToggle() })
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Spacer(Modifier.width(12.dp))
        Text(label)
    }
}
