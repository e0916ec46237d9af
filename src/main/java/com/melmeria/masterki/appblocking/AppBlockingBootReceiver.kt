/*
 * After the device finishes booting, restarts the blocking monitor if the stored settings and the
 * granted permissions still pass the monitor gate.
 */
package com.melmeria.masterki.appblocking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppBlockingBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions delivered to this receiver are ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }

        val store = AppBlockingStore(context)
        val permissions = AppBlockingPermissionHelper.getState(context)
        // Uses the same four inputs that AppBlockingManager.syncService uses, so a boot start
        // agrees with an in-app start.
        val monitorDecision = AppBlockingMonitorGate.evaluate(
            enabled = store.isEnabled(),
            hasRequiredPermissions = permissions.allGranted,
            hasSelectedDecks = store.getSelectedDeckIds().isNotEmpty(),
            hasBlockedPackages = store.getBlockedPackages().isNotEmpty()
        )
        if (monitorDecision.canRun) {
            AppBlockingMonitorService.start(context)
        }
    }
}
