/*
 * Checks the pure rules behind app blocking: the order in which the gate reports why the monitor
 * can't run, how the due counts of chosen decks are summed and named, and the order of the
 * permission steps.
 */
package com.melmeria.masterki.appblocking

import com.melmeria.masterki.anki.ReviewDeckOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppBlockingRulesTest {
    @Test
    fun theGateNamesTheFirstReasonItFinds() {
        fun reason(enabled: Boolean, permissions: Boolean, decks: Boolean, apps: Boolean) =
            AppBlockingMonitorGate.evaluate(enabled, permissions, decks, apps).blockReason
        // Disabled wins over everything, then missing permissions, then a missing deck or app
        // selection; only all four true lets the monitor run.
        assertEquals(AppBlockingMonitorBlockReason.DISABLED, reason(false, false, false, false))
        assertEquals(AppBlockingMonitorBlockReason.MISSING_PERMISSIONS, reason(true, false, true, true))
        assertEquals(AppBlockingMonitorBlockReason.MISSING_SELECTIONS, reason(true, true, true, false))
        assertEquals(AppBlockingMonitorBlockReason.MISSING_SELECTIONS, reason(true, true, false, true))
        assertTrue(AppBlockingMonitorGate.evaluate(true, true, true, true).canRun)
    }

    @Test
    fun decksAreDoneOnlyWhenEveryChosenDeckIsFoundWithNothingDue() {
        val decks = listOf(ReviewDeckOption(1, "b", 0, 0, 0), ReviewDeckOption(2, "A", 1, 2, 3))
        // Due is 0 + (1 + 2 + 3) = 6, and the names come back sorted, A before b.
        val due = AppBlockingDeckAggregator.aggregate(decks, setOf(1L, 2L))
        assertEquals(6, due.totalDue)
        assertEquals(listOf("A", "b"), due.deckNames)
        assertFalse(due.isComplete)
        assertTrue(AppBlockingDeckAggregator.aggregate(decks, setOf(1L)).isComplete)
        // An unknown id 9 or an empty selection is never complete, even though deck 1 alone has
        // nothing due.
        assertFalse(AppBlockingDeckAggregator.aggregate(decks, setOf(1L, 9L)).isComplete)
        assertFalse(AppBlockingDeckAggregator.aggregate(decks, emptySet()).isComplete)
    }

    @Test
    fun permissionsAreAskedForInOrder() {
        assertEquals(AppBlockingPermissionStep.ANKI_DB, AppBlockingPermissionState().nextMissingStep())
        assertEquals(AppBlockingPermissionStep.USAGE_ACCESS, AppBlockingPermissionState(true, true, false, false).nextMissingStep())
        assertEquals(null, AppBlockingPermissionState(true, true, true, true).nextMissingStep())
    }
}
