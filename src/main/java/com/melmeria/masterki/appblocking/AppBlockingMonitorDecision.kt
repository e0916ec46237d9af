/*
 * Result of the gate check: whether monitoring may run, and why not.
 */
package com.melmeria.masterki.appblocking

data class AppBlockingMonitorDecision(
    val canRun: Boolean,
    val blockReason: AppBlockingMonitorBlockReason? = null,
)
