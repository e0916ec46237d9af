/*
 * Drives the review screens and the app-blocking settings through MainActivity's Compose UI,
 * checking both what is shown and the view model state. The StandIns rule is set up first and
 * supplies decks and an AnkiDroid note store whose fields the tests inspect after saving or
 * deleting. Answering, saving and deleting finish asynchronously, so tests wait with waitFor,
 * which also moves the main looper clock, and not with fixed sleeps. The @Before step closes the
 * quick-setup view so every test starts from home.
 */
package com.melmeria.masterki

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.melmeria.masterki.stubs.StandIns
import com.melmeria.masterki.ui.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReviewAndBlockingScreensTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the view model state again on every access, so conditions inside waitFor see fresh
     * values.
     */
    private val state get() = compose.activity.viewModel.state.value

    /**
     * Runs after the compose rule has launched the activity; it goes through the UI thread because
     * it changes UI state.
     */
    @Before
    fun skipQuickSetup() = compose.runOnUiThread { compose.activity.dismissQuickSetup() }

    // Also moves the main looper's clock, for the view model's delays.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition() }

    /**
     * Starts from home, so it suits tests that have not yet left the home screen.
     */
    private fun startDeck(name: String) {
        compose.onNodeWithText("Review mode").performClick()
        openDeck(name)
    }

    private fun openDeck(name: String) {
        compose.onNodeWithText(name).performClick()
        // Waits until a session exists and its card has finished loading; clicking buttons before
        // that would hit a screen that is still loading.
        waitFor { state.reviewSession != null && !state.isLoadingReviewCard }
    }

    /**
     * Goes through the dispatcher so the activity's registered back callbacks run, just as a real
     * back press would.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun reviewsADeckUntilItIsDone() {
        standIns.addDeck("Spanish", "gato" to "cat", "perro" to "dog")
        compose.onNodeWithText("Review mode").performClick()
        // Both texts must sit on the same node, which ties the counts to this deck: two fresh
        // cards give "2 new".
        compose.onNode(hasText("Spanish") and hasText("2 new · 0 learning · 0 review")).assertExists()
        openDeck("Spanish")
        // Kept so the wait below can tell when the session has moved on to the other card.
        val first = state.reviewSession!!.noteId

        compose.onNodeWithText("Show answer").performClick()
        // The Good button shows its next interval, "3d", once the answer is visible.
        compose.onNodeWithText("3d").assertExists()
        compose.onNodeWithText("Good").performClick()
        // Waits for a different note and for the submit flag to clear, so the second answer is not
        // pressed while the first is still being saved.
        waitFor { state.reviewSession?.noteId.let { it != null && it != first } && !state.isSubmittingReviewAnswer }
        compose.onNodeWithText("Show answer").performClick()
        compose.onNodeWithText("Good").performClick()

        // Answering the last card sends the screen back to the deck list, where every count is
        // zero.
        waitFor { state.currentScreen == AppScreen.REVIEW_DECKS }
        compose.onNode(hasText("Spanish") and hasText("0 new · 0 learning · 0 review")).assertExists()
        compose.onNodeWithText("No cards due in Spanish.").assertExists()
    }

    @Test
    fun editsTheCardText() {
        standIns.addDeck("Spanish", "gato" to "cat")
        startDeck("Spanish")
        compose.onNodeWithText("Edit").performClick()
        // Picks the editable field that holds the back text "cat"; the front field holds "gato"
        // and does not match.
        compose.onNode(hasSetTextAction() and hasText("cat")).performTextReplacement("a small cat")
        compose.onNodeWithText("Save").performClick()
        // fields[1] of the only note is the back, so the new text has reached the note store. The
        // second wait checks that the shown session was refreshed as well.
        waitFor { standIns.ankiDroid.notes.values.single().fields[1] == "a small cat" }
        waitFor { state.reviewSession?.answer == "a small cat" }
    }

    @Test
    fun deletesTheCardAfterConfirming() {
        standIns.addDeck("Spanish", "gato" to "cat", "perro" to "dog")
        startDeck("Spanish")
        val deleted = state.reviewSession!!.noteId
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete card?").assertExists()
        // Once the dialog is open there are two "Delete" nodes, so the click is limited to the one
        // inside the dialog.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        // After the delete, the session moves to the note that is left instead of closing, since
        // the deck still has one card.
        waitFor { state.reviewSession?.noteId.let { it != null && it != deleted } }
        assertEquals(false, deleted in standIns.ankiDroid.notes)
        assertEquals(1, standIns.ankiDroid.notes.size)
        compose.onNodeWithText("Delete card?").assertDoesNotExist()
    }

    @Test
    fun appBlockingSettingsSayWhatIsMissing() {
        standIns.addDeck("Spanish", "gato" to "cat")
        // Installs a package with a launcher activity so it appears as "Game" in the list of apps
        // to block.
        val game = ComponentName("com.example.game", "com.example.game.Main")
        shadowOf(standIns.app.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = game.packageName
                applicationInfo = ApplicationInfo().apply { packageName = game.packageName; nonLocalizedLabel = "Game" }
            })
            addActivityIfNotPresent(game)
            addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }

        compose.onNodeWithContentDescription("App Block").performClick()
        compose.onNodeWithText("Block the chosen apps until the chosen decks are done").performClick()
        compose.onNodeWithText("Apps to block: none").performClick()
        compose.onNodeWithText("Game").performClick()
        pressBack()
        compose.onNodeWithText("Decks to finish: none").performClick()
        compose.onNodeWithText("Spanish (1 due)").performClick()
        pressBack()

        // After both choices, the settings screen lists what is still missing one item at a time:
        // notifications first, then the overlay grant. The monitor stays stopped until all are
        // granted.
        compose.onNodeWithText("Apps to block: Game").assertExists()
        compose.onNodeWithText("Still due in Spanish: 1").assertExists()
        compose.onNodeWithText("Still needed: Notifications").assertExists()
        compose.onNodeWithText("Monitor: stopped, permissions missing").assertExists()

        // Granted elsewhere: the screen reads the state again when the app comes back.
        shadowOf(standIns.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A granted permission is only seen after the activity goes through pause and resume
        // again.
        comeBackToTheFront()
        compose.onNodeWithText("Still needed: Display over other apps").assertExists()
        compose.onNodeWithText("Open settings").performClick()
        // Drains every queued started activity until none remain, so the check does not depend on
        // where the overlay settings intent falls in the queue.
        val started = generateSequence { shadowOf(standIns.app).nextStartedActivity }.map { it.action }.toList()
        assertTrue(Settings.ACTION_MANAGE_OVERLAY_PERMISSION in started)
        ShadowSettings.setCanDrawOverlays(true)
        comeBackToTheFront()
        compose.onNodeWithText("Monitor: running").assertExists()
    }

    /**
     * Moving from RESUMED to STARTED pauses the activity, and moving back to RESUMED resumes it.
     * That replays the path taken when the user returns from system settings.
     */
    private fun comeBackToTheFront() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }
}
