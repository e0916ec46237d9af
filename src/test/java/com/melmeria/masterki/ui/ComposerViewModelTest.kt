/*
 * Drives ComposerViewModel as the activity would, under Robolectric, with AnkiDroid and backend
 * doubles supplied by the StandIns rule. Each test builds a view model through its Factory and
 * runs initialize, the permission result and deck loading. It then waits for the media mirror
 * status before acting. Drafting goes through WorkManager: pasted text enqueues work tagged
 * draft_generation, and the helper meets its constraints and waits for drafting to end. The tests
 * then follow the UI state through editing, memory aids, images, speech, adding to Anki and a
 * restart.
 */
package com.melmeria.masterki.ui

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ichi2.anki.FlashCardsContract
import com.melmeria.masterki.anki.AnkiDroidManager
import com.melmeria.masterki.anki.AnkiWebCredentialStore
import com.melmeria.masterki.anki.AnkiWebSyncService
import com.melmeria.masterki.appblocking.AppBlockingManager
import com.melmeria.masterki.background.DraftGenerationManager
import com.melmeria.masterki.background.PendingReviewStore
import com.melmeria.masterki.background.PreferredDeckStore
import com.melmeria.masterki.background.ReviewDeckRecencyStore
import com.melmeria.masterki.data.BackendRepository
import com.melmeria.masterki.stubs.BackendStandIn
import com.melmeria.masterki.stubs.StandIns
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ComposerViewModelTest {
    @get:Rule val standIns = StandIns()
    private val app get() = standIns.app

    /** Built as MainActivity builds it, and started the same way (installed check, permission, decks). */
    private fun newViewModel(): ComposerViewModel {
        val anki = AnkiDroidManager(app)
        return ComposerViewModel.Factory(
            BackendRepository(), anki, AppBlockingManager(app, anki), DraftGenerationManager(app), PendingReviewStore(app),
            ReviewDeckRecencyStore(app), PreferredDeckStore(app), AnkiWebCredentialStore(app), AnkiWebSyncService(app), ThemePreferenceStore(app),
        ).create(ComposerViewModel::class.java).apply {
            initialize()
            onPermissionResult(anki.hasReadWritePermission())
            if (anki.hasReadWritePermission()) loadDecks()
            // Construction returns only after media mirroring has stopped and left a status, so
            // tests never race the mirror.
            awaitState { !it.isMirroringMedia && it.mirrorStatus.isNotEmpty() }
        }
    }

    /** Runs the main looper (its clock too, for delays) until [done] holds for the state. */
    private fun ComposerViewModel.awaitState(done: (ComposerViewModel.ComposerUiState) -> Boolean): ComposerViewModel.ComposerUiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(state.value)) {
            // After ten seconds this fails with the current state in the message, so a stuck test
            // does not hang.
            check(System.currentTimeMillis() < deadline) { "Timed out in state ${state.value}" }
            // Advancing the looper clock by 50 ms lets posted delays fire, and the sleep gives
            // background threads time to post their results.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        return state.value
    }

    private fun draftWork() = WorkManager.getInstance(app).getWorkInfosByTag("draft_generation").get()

    /** Drafts cards from [text]: the queued work runs with its network constraint met. */
    private fun ComposerViewModel.draft(text: String): ComposerViewModel.ComposerUiState {
        startFromPastedText(text)
        // single with this filter tolerates finished work under the same tag, but it throws if two
        // drafts are pending at once.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(draftWork().single { !it.state.isFinished }.id)
        return awaitState { !it.isDraftingFromSelection }
    }

    private fun ComposerViewModel.edit(front: String, back: String) { onFrontChange(front); onBackChange(back) }

    @Test
    fun cancellingADraftGoesHomeWithNothingQueued() {
        val vm = newViewModel()
        vm.startFromPastedText("sol - sun")
        assertEquals(AppScreen.COMPOSER, vm.state.value.currentScreen)

        vm.cancelDraftGeneration()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        val state = vm.state.value
        assertEquals(AppScreen.HOME, state.currentScreen)
        // After a cancel the composer falls back to one blank CardState, and the pending queue
        // stays empty.
        assertEquals(listOf(CardState()), state.cards)
        assertEquals("Flashcard generation canceled.", state.statusMessage)
        assertTrue(draftWork().all { it.state == WorkInfo.State.CANCELLED })
        assertTrue(PendingReviewStore(app).snapshots.value.cards.isEmpty())
    }

    @Test
    fun blankTextStartsNoDraft() {
        val vm = newViewModel()
        // Whitespace-only text is refused before any work is enqueued, and the screen stays HOME.
        vm.startFromPastedText("  \n ")

        assertEquals("No text provided.", vm.state.value.statusMessage)
        assertEquals(AppScreen.HOME, vm.state.value.currentScreen)
        assertTrue(draftWork().isEmpty())
    }

    @Test
    fun editsRemovesAndPreviewsCards() {
        val vm = newViewModel()
        vm.draft("sol - sun\nluna - moon\nmar - sea")

        vm.selectCardIndex(1)
        vm.edit("la luna", "the moon")
        // Editing index 1 changes only the front and back; the prompt drafted from luna stays.
        assertEquals(CardState(front = "la luna", back = "the moon", suggestedImagePrompt = "A picture of luna"), vm.state.value.cards[1])

        // Index 1 stays selected after index 2 is removed, which is why the preview then opens la
        // luna.
        vm.removeCard(2)
        assertEquals(listOf("sol", "la luna"), vm.state.value.cards.map { it.front })
        assertEquals("Card removed. 2 card(s) remaining.", vm.state.value.statusMessage)

        vm.openCardPreview()
        assertEquals(AppScreen.CARD_PREVIEW, vm.state.value.currentScreen)
        assertEquals("la luna", vm.state.value.previewCard?.front)
        assertFalse(vm.state.value.isPreviewBackVisible)
        vm.revealCardPreviewBack()
        assertTrue(vm.state.value.isPreviewBackVisible)
        // Closing the preview returns to the composer on the same card and hides the back again,
        // so the next preview starts on the front.
        vm.closeCardPreview()
        assertEquals(AppScreen.COMPOSER, vm.state.value.currentScreen)
        assertEquals(1, vm.state.value.currentCardIndex)
        assertFalse(vm.state.value.isPreviewBackVisible)
    }

    @Test
    fun memoryAidsAreGeneratedBrowsedClearedAndAddedToTheBack() {
        val vm = newViewModel()
        vm.draft("gato - cat")

        vm.addMnemonic()
        // Each addMnemonic appends one entry to the card's history and shows the newest, here the
        // second.
        vm.awaitState { it.currentCard!!.mnemonicHistory.size == 1 }
        vm.addMnemonic()
        var state = vm.awaitState { it.currentCard!!.mnemonicHistory.size == 2 }
        assertEquals("Memory aid generated.", state.statusMessage)
        assertTrue(state.currentCard!!.mnemonicHistory[0].endsWith(": link gato to cat."))
        assertEquals("Picture gato drawn as cat.", state.currentMnemonic)

        vm.showPreviousMnemonic()
        assertEquals(state.currentCard!!.mnemonicHistory[0], vm.state.value.currentMnemonic)
        // Browsing stops at the ends: two steps forward from the first entry land on the last, not
        // past it.
        vm.showNextMnemonic()
        vm.showNextMnemonic()
        assertEquals("Picture gato drawn as cat.", vm.state.value.currentMnemonic)

        vm.addCurrentMnemonicToBack()
        state = vm.state.value
        // The aid goes above the back with a blank line between them, and a second add finds the
        // text already there and is refused.
        assertEquals("Picture gato drawn as cat.\n\ncat", state.back)
        assertEquals("Memory aid added to back.", state.statusMessage)
        vm.addCurrentMnemonicToBack()
        assertEquals("Memory aid is already on the back of the card.", vm.state.value.statusMessage)

        vm.clearMnemonic()
        assertEquals(null, vm.state.value.currentMnemonic)
        assertEquals("Memory aid cleared.", vm.state.value.statusMessage)
    }

    @Test
    fun generatesDrawsAndUploadsImages() {
        val vm = newViewModel()
        vm.draft("gato - cat")

        vm.openImagePromptDialog()
        // Opening the dialog first fetches a suggested prompt, so the test waits for that before
        // editing the text.
        var state = vm.awaitState { !it.isGeneratingImagePrompt }
        assertTrue(state.isImagePromptDialogOpen)
        assertEquals("Picture gato drawn as cat.", state.imagePromptDialogText)
        vm.updateImagePromptDialogText("a cat in a hat")
        vm.generateAiImageFromDialog()
        // The dialog closes as soon as generation starts and the URL arrives later. The request
        // log of the test backend shows that the edited prompt was sent.
        assertFalse(vm.state.value.isImagePromptDialogOpen)
        state = vm.awaitState { it.selectedImageUrls.size == 1 && !it.isGeneratingAiImage }
        assertTrue(standIns.backend.requests.any { it.startsWith("api/image-generate") && "a cat in a hat" in it })

        vm.openDrawDialog()
        vm.uploadDrawing(BackendStandIn.png(3))
        state = vm.awaitState { it.selectedImageUrls.size == 2 && !it.isUploadingDrawing }
        assertFalse(state.isDrawDialogOpen)

        // -1, -40, -1 are the bytes FF D8 FF that open every JPEG, and the URL that comes back
        // ends in .jpg.
        vm.uploadPhoneImage(byteArrayOf(-1, -40, -1, 1, 2, 3))
        state = vm.awaitState { it.selectedImageUrls.size == 3 && !it.isImportingPhoneImage }
        assertEquals("Added image from phone.", state.statusMessage)
        assertTrue(state.selectedImageUrls.last().endsWith(".jpg"))
    }

    @Test
    fun generatesSpeechForTheBack() {
        val vm = newViewModel()
        vm.draft("gato - cat")

        vm.generateAudio()
        val state = vm.awaitState { it.audioUrl != null && !it.isGeneratingAudio }
        assertTrue(state.audioUrl!!.endsWith(".wav"))
        // The request log shows that speech was asked for the back, cat, not the front.
        assertTrue(standIns.backend.requests.any { it.startsWith("api/tts-es") && "cat" in it })
    }

    @Test
    fun addsOneCardThenAllCardsToAnki() {
        standIns.addDeck("Spanish")
        val vm = newViewModel()
        vm.draft("sol - sun\nluna - moon\nmar - sea")

        vm.addToAnki()
        // addToAnki adds the current card and drops it from the list; addAllToAnki then adds the
        // rest but keeps them, each marked addedToAnki.
        var state = vm.awaitState { it.cards.size == 2 }
        assertEquals("Card added to Spanish! 2 card(s) remaining.", state.statusMessage)
        assertEquals(listOf("luna", "mar"), state.cards.map { it.front })

        vm.addAllToAnki()
        state = vm.awaitState { !it.isAddingAllToAnki }
        assertEquals("All 2 card(s) added to Spanish deck!", state.statusMessage)
        assertTrue(state.cards.all { it.addedToAnki })
        // Field 0 of each note is the front, and every card of those notes sits in the Spanish
        // deck.
        assertEquals(setOf("sol", "luna", "mar"), standIns.ankiDroid.notes.values.map { it.fields[0] }.toSet())
        val spanish = standIns.ankiDroid.decks.values.single { it.name == "Spanish" }.id
        assertTrue(standIns.ankiDroid.cards.all { it.deckId == spanish })
    }

    @Test
    fun addingWithoutTheAnkiPermissionIsRefused() {
        // Denying the provider permission makes hasAnkiPermission false while AnkiDroid still
        // counts as installed, so both add paths stop at the permission check.
        shadowOf(app).denyPermissions(FlashCardsContract.READ_WRITE_PERMISSION)
        val vm = newViewModel()
        vm.edit("gato", "cat")
        assertTrue(vm.state.value.isAnkiInstalled)
        assertFalse(vm.state.value.hasAnkiPermission)

        vm.addToAnki()
        vm.addAllToAnki()

        assertEquals("AnkiDroid permission is required.", vm.state.value.statusMessage)
        assertTrue(standIns.ankiDroid.notes.isEmpty())
    }

    @Test
    fun pendingReviewQueueSurvivesARestart() {
        val vm = newViewModel()
        vm.draft("sol - sun\nluna - moon")
        vm.selectCardIndex(1)
        // Idling the looper lets any posted save of the edited back run before the second view
        // model reads the store.
        vm.onBackChange("the moon")
        ShadowLooper.idleMainLooper()

        // A fresh view model on the same application restores the composer screen, the edited back
        // and the selected index from the stored queue.
        val restarted = newViewModel().state.value
        assertEquals(AppScreen.COMPOSER, restarted.currentScreen)
        assertEquals(listOf("sol" to "sun", "luna" to "the moon"), restarted.cards.map { it.front to it.back })
        assertEquals(1, restarted.currentCardIndex)
    }
}
