/*
 * Reasons why the app-blocking monitor may be kept from running.
 */
package com.melmeria.masterki.appblocking

enum class AppBlockingMonitorBlockReason {
    DISABLED,
    MISSING_PERMISSIONS,
    MISSING_SELECTIONS
}
