/*
 * Runs DraftGenerationManager against a local BackendStandIn, with WorkManager's synchronous test
 * executor. A draft is queued as work tagged draft_generation that waits on a network constraint.
 * The helper marks that constraint met and polls the manager's snapshot until it leaves RUNNING.
 * The tests cover three cases: success, where drafted cards also land in PendingReviewStore;
 * cancelling before the work runs; and a backend that answers with an error status.
 */
package com.melmeria.masterki.background

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.melmeria.masterki.BuildConfig
import com.melmeria.masterki.stubs.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DraftGenerationManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = BackendStandIn()
    private val defaultBaseUrl = BuildConfig.BACKEND_BASE_URL

    @Before
    fun setUp() {
        // The backend address is a mutable field here, so it is swapped for BackendStandIn's and
        // restored after each test so that other tests see the default.
        BuildConfig.BACKEND_BASE_URL = backend.baseUrl
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        BuildConfig.BACKEND_BASE_URL = defaultBaseUrl
        backend.close()
    }

    /** Lets the queued draft's work run (its network constraint met) and waits for its snapshot to settle. */
    private fun runQueuedDraft(manager: DraftGenerationManager): DraftGenerationSnapshot {
        val work = WorkManager.getInstance(app).getWorkInfosByTag("draft_generation").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // The loop stops at the first status that isn't running, or after ten seconds. A hung
        // worker therefore returns a RUNNING snapshot and fails the caller's asserts instead of
        // blocking.
        val deadline = System.currentTimeMillis() + 10_000
        while (manager.snapshots.value.status == DraftGenerationSnapshot.STATUS_RUNNING && System.currentTimeMillis() < deadline) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return manager.snapshots.value
    }

    @Test
    fun draftedCardsLandInThePendingReviewQueue() {
        val manager = DraftGenerationManager(app)
        val requestId = manager.enqueueDraft("sol - sun\nluna - moon", "Spanish")
        assertEquals(DraftGenerationSnapshot.STATUS_RUNNING, manager.snapshots.value.status)

        val snapshot = runQueuedDraft(manager)

        assertEquals(requestId, snapshot.requestId)
        assertEquals(DraftGenerationSnapshot.STATUS_SUCCEEDED, snapshot.status)
        assertEquals(listOf("sol", "luna"), snapshot.cards.map { it.front })
        // The test backend appends the custom instruction in parentheses to each back, so sun with
        // Spanish becomes sun (Spanish).
        assertEquals(listOf("sun (Spanish)", "moon (Spanish)"), PendingReviewStore(app).snapshots.value.cards.map { it.back })
    }

    @Test
    fun cancelledDraftEndsIdle() {
        val manager = DraftGenerationManager(app)
        val requestId = manager.enqueueDraft("sol - sun")
        manager.cancelDraft(requestId)

        // Cancelling before any constraint is met leaves the default snapshot rather than a failed
        // one, and nothing is queued for review.
        assertEquals(DraftGenerationSnapshot(), manager.snapshots.value)
        assertEquals(emptyList<PendingReviewCard>(), PendingReviewStore(app).snapshots.value.cards)
    }

    @Test
    fun failingBackendEndsFailedWithItsMessage() {
        backend.failWithStatus = 500
        val manager = DraftGenerationManager(app)
        manager.enqueueDraft("sol - sun")

        val snapshot = runQueuedDraft(manager)

        assertEquals(DraftGenerationSnapshot.STATUS_FAILED, snapshot.status)
        assertEquals("Backend error (500)", snapshot.error)
    }
}
