package com.melmeria.masterki

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.melmeria.masterki.stubs.BackendStandIn
import com.melmeria.masterki.stubs.StandIns
import com.melmeria.masterki.ui.ThemePreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CardMakingScreensTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val state get() = compose.activity.viewModel.state.value

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    private fun newCard(front: String, back: String) {
        click("Manual")
        type("Front", front)
        type("Back", back)
    }

    /** Drafts from pasted text; the drafting step shows until the work (its network constraint met) runs. */
    private fun draft(text: String) {
        click("Paste to AI")
        type("Text", text)
        click("Create cards")
        compose.onNodeWithText("Cancel").assertExists()
        val work = WorkManager.getInstance(standIns.app).getWorkInfosByTag("draft_generation").get().single()
        WorkManagerTestInitHelper.getTestDriver(standIns.app)!!.setAllConstraintsMet(work.id)
    }

    @Test
    fun pastedTextBecomesDraftsInTheComposer() {
        draft("sol - sun\nluna - moon")
        waitFor { shows("Card 1 of 2") }
        compose.onNodeWithText("sol").assertExists()
        assertEquals(listOf("sun", "moon"), state.cards.map { it.back })
    }

    @Test
    fun editedCardGoesToAnki() {
        newCard("gato", "cat")
        scrollClick("Add to Anki")
        waitFor { standIns.ankiDroid.notes.isNotEmpty() }
        compose.onNodeWithText("Card added to Default", substring = true).assertExists()
        assertEquals(listOf("gato", "cat"), standIns.ankiDroid.notes.values.single().fields.take(2))
    }

    @Test
    fun twoSearchedImagesAreAddedToTheCard() {
        newCard("gato", "cat")
        scrollClick("Search")
        waitFor { shows("gato 1") }
        click("More results")
        waitFor { state.imageSearchItems.size == 30 }
        scrollClick("gato 0")
        scrollClick("gato 1")
        click("Add 2 selected")
        waitFor { state.cards[0].selectedImageUrls.size == 2 }
        assertEquals(false, state.isImageSearchOpen)
    }

    /** Opens Phone → [choice] and returns the request the activity started. */
    private fun phoneRequest(choice: String): ShadowActivity.IntentForResult {
        scrollClick("Phone")
        click(choice)
        return shadowOf(compose.activity).nextStartedActivityForResult
    }

    private fun answer(request: ShadowActivity.IntentForResult, result: Intent?) =
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, result) }

    /** A picked file as the picker hands it on: a content URI of the app's file provider. */
    private fun pickedFile(name: String, bytes: ByteArray): Uri {
        File(standIns.app.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return Uri.parse("content://com.melmeria.masterki.fileprovider/camera/$name")
    }

    // Decoding a phone image needs Robolectric's native graphics.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedPhoneImageIsUploadedAndANonImageIsRefused() {
        newCard("gato", "cat")
        answer(phoneRequest("Choose image"), Intent().setData(pickedFile("holiday.png", BackendStandIn.png(16))))
        waitFor { state.statusMessage == "Added image from phone." }
        assertTrue(state.cards[0].selectedImageUrls.single().endsWith(".jpg"))
        val upload = standIns.backend.requests.single { it.startsWith("api/image-upload") }
        assertTrue(JSONObject(upload.substringAfter(' ')).getString("imageDataUrl").startsWith("data:image/jpeg;base64,"))

        answer(phoneRequest("Choose image"), Intent().setData(pickedFile("notes.png", "no image".toByteArray())))
        waitFor { state.statusMessage == "Could not read image from phone." }
        assertEquals(1, state.cards[0].selectedImageUrls.size)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun takenPhotoIsAddedAndItsCaptureFileRemovedThoughTheScreenWasRecreated() {
        newCard("gato", "cat")
        val started = phoneRequest("Take photo")
        val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        standIns.app.contentResolver.openOutputStream(output)!!.use { it.write(BackendStandIn.png(16)) }
        compose.activityRule.scenario.recreate()
        compose.runOnUiThread { compose.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, null) }
        waitFor { state.statusMessage == "Added image from phone." }
        assertTrue(state.cards[0].selectedImageUrls.single().endsWith(".jpg"))
        assertFalse(File(standIns.app.cacheDir, "camera").listFiles()!!.any())
    }

    @Test
    fun previewRevealsTheBack() {
        newCard("gato", "a cat")
        scrollClick("Preview")
        compose.onNodeWithText("a cat").assertDoesNotExist()
        scrollClick("Show back")
        compose.onNodeWithText("a cat").assertExists()
        scrollClick("Close preview")
        compose.onNodeWithText("Card 1 of 1").assertExists()
    }

    @Test
    fun themeAndCustomInstructionsChange() {
        compose.onNodeWithContentDescription("Settings").performClick()
        scrollClick("Dark")
        assertEquals("dark", state.themeMode)
        assertEquals("dark", ThemePreferenceStore(standIns.app).getThemeMode())
        scrollClick("Edit custom instructions")
        compose.onNode(hasSetTextAction()).performTextInput("Use Spanish")
        click("Save")
        compose.onNodeWithText("Use Spanish").assertExists()
        assertEquals("Use Spanish", state.customInstructions)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        draft("sol - sun")
        waitFor { state.cards.first().back == "sun (Use Spanish)" }
    }

    @Test
    fun ankiWebLoginFailsThenSyncs() {
        compose.onNodeWithContentDescription("Settings").performClick()
        scrollClick("AnkiWeb login")
        type("Username", StandIns.ANKIWEB_USER)
        type("Password", "wrong")
        click("Log in and sync")
        waitFor { shows("Invalid username or password.") }
        compose.onNodeWithText("Password").performTextReplacement(StandIns.ANKIWEB_PASSWORD)
        click("Log in and sync")
        waitFor { state.mirrorStatus == "Downloaded 2 images from AnkiWeb" }
        scrollClick("Information")
        compose.onNodeWithText("All 2 Anki images are synced", substring = true).assertExists()
    }

    @Test
    fun dismissedQuickSetupStaysGoneAfterRestart() {
        compose.onNodeWithText("AnkiDroid access is granted.").assertExists()
        click("Done")
        compose.onNodeWithText("Quick setup").assertDoesNotExist()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Paste to AI").assertExists()
        compose.onNodeWithText("Quick setup").assertDoesNotExist()
    }
}
