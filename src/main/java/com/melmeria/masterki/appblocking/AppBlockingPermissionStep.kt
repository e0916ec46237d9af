/*
 * The four permission steps, in the order nextMissingStep checks them.
 */
package com.melmeria.masterki.appblocking

enum class AppBlockingPermissionStep {
    ANKI_DB,
    NOTIFICATIONS,
    USAGE_ACCESS,
    OVERLAY,
}
