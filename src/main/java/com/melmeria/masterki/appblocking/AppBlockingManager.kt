/*
 * Implements the settings data source on top of the settings store, the Anki gateway, the
 * permission checks and the monitor gate. Each setter writes to the store first, so that
 * syncService evaluates the gate on the new values and starts or stops the monitor service.
 * buildState then reads everything back into a fresh AppBlockingSettingsState. Deck counts are
 * fetched from the gateway again on every call.
 */
package com.melmeria.masterki.appblocking

import android.content.Context
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.anki.ReviewDeckOption

class AppBlockingManager(
    private val appContext: Context,
    private val anki: AnkiGateway,
    private val store: AppBlockingSettingsDataSource = AppBlockingStore(appContext)
) : AppBlockingDataSource {
    override fun refresh(): AppBlockingSettingsState {
        // Permissions may have been granted or revoked meanwhile, so the monitor is synced too.
        return buildState(expectedMonitorRunning = syncService())
    }

    override fun listAvailableApps(): List<AppBlockingSelectableApp> {
        return AppBlockingAppCatalog.listApps(appContext)
    }

    override fun listAvailableDecks(): List<ReviewDeckOption> {
        // Decks are sorted by lowercased name, so the order does not depend on case.
        return anki.listReviewDecks().sortedBy { it.name.lowercase() }
    }

    override fun setEnabled(enabled: Boolean): AppBlockingSettingsState {
        // The value must be stored before syncService runs, because the gate reads its inputs back
        // from the store.
        store.setEnabled(enabled)
        val monitorRunning = syncService()
        return buildState(expectedMonitorRunning = monitorRunning)
    }

    override fun setSelectedDeckIds(deckIds: Set<Long>): AppBlockingSettingsState {
        store.setSelectedDeckIds(deckIds)
        val monitorRunning = syncService()
        return buildState(expectedMonitorRunning = monitorRunning)
    }

    override fun setBlockedPackages(packages: Set<String>): AppBlockingSettingsState {
        store.setBlockedPackages(packages)
        val monitorRunning = syncService()
        return buildState(expectedMonitorRunning = monitorRunning)
    }

    /**
     * A null expectedMonitorRunning makes the method ask the service whether it is active. Every
     * caller here passes syncService's result.
     */
    private fun buildState(expectedMonitorRunning: Boolean?): AppBlockingSettingsState {
        val permissionState = AppBlockingPermissionHelper.getState(appContext)
        val isEnabled = store.isEnabled()
        val blockedPackages = store.getBlockedPackages()
        val selectedDeckIds = store.getSelectedDeckIds()
        val deckDueStatus = AppBlockingDeckAggregator.aggregate(
            availableDecks = listAvailableDecks(),
            selectedDeckIds = selectedDeckIds
        )
        // The gate is evaluated again here, so that the returned state carries the full decision
        // and not just the boolean.
        val monitorDecision = AppBlockingMonitorGate.evaluate(
            enabled = isEnabled,
            hasRequiredPermissions = permissionState.allGranted,
            hasSelectedDecks = selectedDeckIds.isNotEmpty(),
            hasBlockedPackages = blockedPackages.isNotEmpty()
        )

        return AppBlockingSettingsState(
            isEnabled = isEnabled,
            permissions = permissionState,
            blockedPackages = blockedPackages,
            blockedAppLabels = blockedPackages.map(::labelForPackage).sortedBy { it.lowercase() },
            selectedDeckIds = selectedDeckIds,
            deckStatus = deckDueStatus,
            isMonitorRunning = expectedMonitorRunning ?: AppBlockingMonitorService.isActive(appContext),
            monitorDecision = monitorDecision
        )
    }

    // Starts or stops the monitor to match current settings; returns whether it should be running.
    private fun syncService(): Boolean {
        val permissionState = AppBlockingPermissionHelper.getState(appContext)
        val decision = AppBlockingMonitorGate.evaluate(
            enabled = store.isEnabled(),
            hasRequiredPermissions = permissionState.allGranted,
            hasSelectedDecks = store.getSelectedDeckIds().isNotEmpty(),
            hasBlockedPackages = store.getBlockedPackages().isNotEmpty()
        )
        // Stop is called even when the service is not running, so every change ends with the
        // service state matching the gate.
        if (decision.canRun) {
            AppBlockingMonitorService.start(appContext)
        } else {
            AppBlockingMonitorService.stop(appContext)
        }
        return decision.canRun
    }

    private fun labelForPackage(packageName: String): String {
        // Any failure, such as an uninstalled package, falls back to showing the raw package name.
        return runCatching {
            val packageManager = appContext.packageManager
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(applicationInfo).toString()
        }.getOrElse { packageName }
    }
}
