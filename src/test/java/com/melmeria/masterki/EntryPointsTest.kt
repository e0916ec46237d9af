/*
 * Checks each way of entering the app from outside its main screen: text shared through the system
 * text-selection menu, launcher shortcuts, the app-blocking overlay and the boot broadcast. Each
 * test builds its state with the StandIns rule and then inspects Robolectric's recorded side
 * effects, such as toasts, started activities and started services, along with WorkManager entries
 * tagged "draft_generation". The StandIns rule has order 0, which makes it the outer rule, so it
 * is set up before the empty compose rule and torn down after it.
 */
package com.melmeria.masterki

import android.Manifest
import android.app.AppOpsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Process
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.melmeria.masterki.appblocking.AppBlockingBlockerActivity
import com.melmeria.masterki.appblocking.AppBlockingBootReceiver
import com.melmeria.masterki.appblocking.AppBlockingMonitorService
import com.melmeria.masterki.appblocking.AppBlockingStore
import com.melmeria.masterki.stubs.StandIns
import com.melmeria.masterki.ui.AppScreen
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * A getter rather than a stored value, so each use reads standIns.app as it is once the rule
     * has started.
     */
    private val app get() = standIns.app

    /**
     * Looks up every WorkManager entry tagged "draft_generation" and blocks on the future; tests
     * compare its size before and after an action to see whether a draft was queued.
     */
    private fun draftWork() = WorkManager.getInstance(app).getWorkInfosByTag("draft_generation").get()

    @Test
    fun selectedTextFromAnotherAppQueuesADraft() {
        // Builds the text-processing activity through its full lifecycle with the given selection
        // and returns the activity so its finishing state can be checked.
        fun select(text: String) = Robolectric.buildActivity(
            ProcessTextEntryActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, text),
        ).setup().get()

        // A selection of only whitespace still closes the activity, and the next line shows it
        // queues nothing.
        assertTrue(select("   ").isFinishing)
        assertTrue(draftWork().isEmpty())
        // A real selection also closes the activity, but it leaves a toast and exactly one queued
        // draft job.
        assertTrue(select("sol - sun").isFinishing)
        assertEquals("Generating - please see MasterKi app", ShadowToast.getTextOfLatestToast())
        assertEquals(1, draftWork().size)
    }

    @Test
    fun shortcutsOpenReviewModeAndDraftTheCopiedText() {
        standIns.addDeck("Spanish", "gato" to "cat")
        // The review-mode shortcut action lands directly on the deck list for review instead of on
        // home.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_REVIEW_MODE)).onActivity {
            assertEquals(AppScreen.REVIEW_DECKS, it.viewModel.state.value.currentScreen)
        }

        // The clipboard is filled before launch so the clipboard-draft action has text to read
        // when the activity starts.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("copied", "luna - moon"))
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_CLIPBOARD_DRAFT)).onActivity {
            // Advances the main looper clock by 200 ms so anything the activity posted with a
            // delay has run before the assertions.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            assertEquals(1, draftWork().size)
            assertEquals(AppScreen.COMPOSER, it.viewModel.state.value.currentScreen)
        }
    }

    @Test
    fun blockerSendsTheUserToReviewMode() {
        val deckId = standIns.addDeck("Spanish", "gato" to "cat")
        AppBlockingStore(app).setSelectedDeckIds(setOf(deckId))
        ActivityScenario.launch(AppBlockingBlockerActivity::class.java).onActivity { blocker ->
            compose.onNodeWithText("Spanish", substring = true).assertExists()
            // Pressing the button must both start an activity with the review-mode action and
            // finish the blocker, so the user is not left on the overlay.
            compose.onNodeWithText("Review now").performClick()
            assertEquals(MainActivity.ACTION_OPEN_REVIEW_MODE, shadowOf(blocker).nextStartedActivity.action)
            assertTrue(blocker.isFinishing)
        }
    }

    @Test
    fun bootStartsTheMonitorOnlyWhenBlockingCanRun() {
        val store = AppBlockingStore(app).apply {
            setEnabled(true)
            setSelectedDeckIds(setOf(standIns.addDeck("Spanish", "gato" to "cat")))
            setBlockedPackages(setOf("com.example.game"))
        }
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        AppBlockingBootReceiver().onReceive(app, boot)
        // With settings stored but no grants, nothing is started; nextStartedService consumes the
        // queue, so later checks see only new starts.
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Usage access is an app op, not a runtime permission, so it is granted through the
        // AppOpsManager shadow for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager::class.java)!!)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        AppBlockingBootReceiver().onReceive(app, boot)
        assertEquals(AppBlockingMonitorService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // Once every grant is present, switching the store off is enough on its own to stop boot
        // from starting the service.
        store.setEnabled(false)
        AppBlockingBootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
    }
}
