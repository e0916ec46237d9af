/*
 * Decides whether the app-blocking monitor may run from four flags. It checks them in a fixed
 * order and reports only the first one that fails.
 */
package com.melmeria.masterki.appblocking

object AppBlockingMonitorGate {
    fun evaluate(
        enabled: Boolean,
        hasRequiredPermissions: Boolean,
        hasSelectedDecks: Boolean,
        hasBlockedPackages: Boolean,
    ): AppBlockingMonitorDecision {
        val permissionsGranted = hasRequiredPermissions
        val hasBlockedApps = hasBlockedPackages
        // The order decides the reason. For example, enabled=false with no permissions yields
        // DISABLED, not MISSING_PERMISSIONS.
        if (!enabled) return AppBlockingMonitorDecision(false, AppBlockingMonitorBlockReason.DISABLED)
        if (!permissionsGranted) return AppBlockingMonitorDecision(false, AppBlockingMonitorBlockReason.MISSING_PERMISSIONS)
        // No decks and no blocked apps share one reason, whichever of them is missing.
        if (!hasSelectedDecks || !hasBlockedApps) {
            return AppBlockingMonitorDecision(false, AppBlockingMonitorBlockReason.MISSING_SELECTIONS)
        }
        return AppBlockingMonitorDecision(true)
    }
}
