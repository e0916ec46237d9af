/*
 * Holds the four grants app blocking needs. The monitor service passes allGranted to the gate, and
 * nextMissingStep finds the first missing grant.
 */
package com.melmeria.masterki.appblocking

data class AppBlockingPermissionState(
    val ankiPermissionGranted: Boolean = false,
    val notificationsGranted: Boolean = false,
    val usageAccessGranted: Boolean = false,
    val overlayGranted: Boolean = false,
) {
    val allGranted: Boolean get() = ankiPermissionGranted && notificationsGranted && usageAccessGranted && overlayGranted

    /**
     * Checks in the order Anki, notifications, usage access, overlay, and returns null when all
     * are granted. For example, with only the overlay granted the result is ANKI_DB.
     */
    fun nextMissingStep(): AppBlockingPermissionStep? =
        when {
            !ankiPermissionGranted -> AppBlockingPermissionStep.ANKI_DB
            !notificationsGranted -> AppBlockingPermissionStep.NOTIFICATIONS
            !usageAccessGranted -> AppBlockingPermissionStep.USAGE_ACCESS
            !overlayGranted -> AppBlockingPermissionStep.OVERLAY
            else -> null
        }
}
