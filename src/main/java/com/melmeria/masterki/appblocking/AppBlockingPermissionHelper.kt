/*
 * Reads the four app-blocking grants into one AppBlockingPermissionState: AnkiDroid database
 * access, notifications, usage access and the overlay. Each value is checked afresh on every
 * getState call; nothing is cached.
 */
package com.melmeria.masterki.appblocking

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.ichi2.anki.FlashCardsContract

object AppBlockingPermissionHelper {
    fun getState(context: Context): AppBlockingPermissionState =
        AppBlockingPermissionState(
            ankiPermissionGranted = isGranted(context, FlashCardsContract.READ_WRITE_PERMISSION),
            // Before Android 13 notifications need no runtime permission.
            notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                isGranted(context, Manifest.permission.POST_NOTIFICATIONS),
            usageAccessGranted = hasUsageAccess(context),
            overlayGranted = Settings.canDrawOverlays(context),
        )

    /**
     * Only PERMISSION_GRANTED counts; anything else reads as false.
     */
    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // Usage access is an app op granted in system settings, not a runtime permission.
    private fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // API 29 added unsafeCheckOpNoThrow and deprecated checkOpNoThrow; both return the op's
        // mode for this app's uid and package.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as not
        // granted.
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
