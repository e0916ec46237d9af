/*
 * Immutable snapshot of app-blocking settings, permissions, deck progress and monitor status, with
 * two flags derived from those fields.
 */
package com.melmeria.masterki.appblocking

import com.melmeria.masterki.anki.DeckDueStatus

data class AppBlockingSettingsState(
    val isEnabled: Boolean = false,
    val permissions: AppBlockingPermissionState = AppBlockingPermissionState(),
    val blockedPackages: Set<String> = emptySet(),
    val blockedAppLabels: List<String> = emptyList(),
    val selectedDeckIds: Set<Long> = emptySet(),
    val deckStatus: DeckDueStatus = DeckDueStatus(false),
    val isMonitorRunning: Boolean = false,
    val monitorDecision: AppBlockingMonitorDecision =
        AppBlockingMonitorDecision(
            canRun = false,
            AppBlockingMonitorBlockReason.DISABLED,
        ),
) {
    /**
     * True only when at least one package and at least one deck are chosen; either set being empty
     * gives false.
     */
    val hasSelections: Boolean
        get() = blockedPackages.isNotEmpty() && selectedDeckIds.isNotEmpty()

    /**
     * True only while blocking is enabled, the monitor decision allows running, and deckStatus
     * reports incomplete.
     */
    val isLockedRightNow: Boolean
        get() = isEnabled && monitorDecision.canRun && !deckStatus.isComplete
}
