package com.melmeria.masterki.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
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
import com.melmeria.masterki.stubs.AnkiDroidStandIn
import com.melmeria.masterki.stubs.BackendStandIn
import com.melmeria.masterki.stubs.StandIns
import java.io.File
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
            awaitState { !it.isMirroringMedia && it.mirrorStatus.isNotEmpty() }
        }
    }

    /** Runs the main looper (its clock too, for delays) until [done] holds for the state. */
    private fun ComposerViewModel.awaitState(done: (ComposerViewModel.ComposerUiState) -> Boolean): ComposerViewModel.ComposerUiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(state.value)) {
            check(System.currentTimeMillis() < deadline) { "Timed out in state ${state.value}" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        return state.value
    }

    private fun draftWork() = WorkManager.getInstance(app).getWorkInfosByTag("draft_generation").get()

    /** Drafts cards from [text]: the queued work runs with its network constraint met. */
    private fun ComposerViewModel.draft(text: String): ComposerViewModel.ComposerUiState {
        startFromPastedText(text)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(draftWork().single { !it.state.isFinished }.id)
        return awaitState { !it.isDraftingFromSelection }
    }

    private fun ComposerViewModel.edit(front: String, back: String) { onFrontChange(front); onBackChange(back) }

    @Test
    fun draftsCardsFromPastedText() {
        val vm = newViewModel()
        val state = vm.draft("sol - sun\nluna - moon")

        assertEquals(AppScreen.COMPOSER, state.currentScreen)
        assertEquals(listOf("sol" to "sun", "luna" to "moon"), state.cards.map { it.front to it.back })
        assertEquals("2 cards created. Swipe to view all.", state.statusMessage)
    }

    @Test
    fun cancellingADraftGoesHomeWithNothingQueued() {
        val vm = newViewModel()
        vm.startFromPastedText("sol - sun")
        assertEquals(AppScreen.COMPOSER, vm.state.value.currentScreen)

        vm.cancelDraftGeneration()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        val state = vm.state.value
        assertEquals(AppScreen.HOME, state.currentScreen)
        assertEquals(listOf(CardState()), state.cards)
        assertEquals("Flashcard generation canceled.", state.statusMessage)
        assertTrue(draftWork().all { it.state == WorkInfo.State.CANCELLED })
        assertTrue(PendingReviewStore(app).snapshots.value.cards.isEmpty())
    }

    @Test
    fun blankTextStartsNoDraft() {
        val vm = newViewModel()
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
        assertEquals(CardState(front = "la luna", back = "the moon", suggestedImagePrompt = "A picture of luna"), vm.state.value.cards[1])

        vm.removeCard(2)
        assertEquals(listOf("sol", "la luna"), vm.state.value.cards.map { it.front })
        assertEquals("Card removed. 2 card(s) remaining.", vm.state.value.statusMessage)

        vm.openCardPreview()
        assertEquals(AppScreen.CARD_PREVIEW, vm.state.value.currentScreen)
        assertEquals("la luna", vm.state.value.previewCard?.front)
        assertFalse(vm.state.value.isPreviewBackVisible)
        vm.revealCardPreviewBack()
        assertTrue(vm.state.value.isPreviewBackVisible)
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
        vm.awaitState { it.currentCard!!.mnemonicHistory.size == 1 }
        vm.addMnemonic()
        var state = vm.awaitState { it.currentCard!!.mnemonicHistory.size == 2 }
        assertEquals("Memory aid generated.", state.statusMessage)
        assertTrue(state.currentCard!!.mnemonicHistory[0].endsWith(": link gato to cat."))
        assertEquals("Picture gato drawn as cat.", state.currentMnemonic)

        vm.showPreviousMnemonic()
        assertEquals(state.currentCard!!.mnemonicHistory[0], vm.state.value.currentMnemonic)
        vm.showNextMnemonic()
        vm.showNextMnemonic()
        assertEquals("Picture gato drawn as cat.", vm.state.value.currentMnemonic)

        vm.addCurrentMnemonicToBack()
        state = vm.state.value
        assertEquals("Picture gato drawn as cat.\n\ncat", state.back)
        assertEquals("Memory aid added to back.", state.statusMessage)
        vm.addCurrentMnemonicToBack()
        assertEquals("Memory aid is already on the back of the card.", vm.state.value.statusMessage)

        vm.clearMnemonic()
        assertEquals(null, vm.state.value.currentMnemonic)
        assertEquals("Memory aid cleared.", vm.state.value.statusMessage)
    }

    @Test
    fun searchesAndImportsInternetImages() {
        val vm = newViewModel()
        vm.draft("gato - cat")

        vm.openImageSearch()
        var state = vm.awaitState { !it.imageSearchLoading && it.imageSearchItems.isNotEmpty() }
        assertTrue(state.isImageSearchOpen)
        assertEquals("gato-0", state.imageSearchItems.first().id)
        assertEquals(24, state.imageSearchItems.size)

        vm.updateImageSearchQuery(" perro ")
        vm.searchImagesWithCurrentQuery()
        state = vm.awaitState { !it.imageSearchLoading && it.imageSearchItems.first().id == "perro-0" }
        assertEquals("perro", state.imageSearchQuery)

        vm.toggleSearchImage("perro-1")
        vm.toggleSearchImage("perro-2")
        vm.toggleSearchImage("perro-1")
        vm.toggleSearchImage("perro-3")
        assertEquals(setOf("perro-2", "perro-3"), vm.state.value.imageSearchSelectedIds)
        vm.addSelectedInternetImages()
        state = vm.awaitState { it.selectedImageUrls.size == 2 && !it.isImportingSearchImages }
        assertEquals("Added 2 image(s).", state.statusMessage)
        assertFalse(state.isImageSearchOpen)
        assertTrue(state.selectedImageUrls.all { it.startsWith(standIns.backend.baseUrl + "files/") })
    }

    @Test
    fun generatesDrawsAndUploadsImages() {
        val vm = newViewModel()
        vm.draft("gato - cat")

        vm.openImagePromptDialog()
        var state = vm.awaitState { !it.isGeneratingImagePrompt }
        assertTrue(state.isImagePromptDialogOpen)
        assertEquals("Picture gato drawn as cat.", state.imagePromptDialogText)
        vm.updateImagePromptDialogText("a cat in a hat")
        vm.generateAiImageFromDialog()
        assertFalse(vm.state.value.isImagePromptDialogOpen)
        state = vm.awaitState { it.selectedImageUrls.size == 1 && !it.isGeneratingAiImage }
        assertTrue(standIns.backend.requests.any { it.startsWith("api/image-generate") && "a cat in a hat" in it })

        vm.openDrawDialog()
        vm.uploadDrawing(BackendStandIn.png(3))
        state = vm.awaitState { it.selectedImageUrls.size == 2 && !it.isUploadingDrawing }
        assertFalse(state.isDrawDialogOpen)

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
        assertTrue(standIns.backend.requests.any { it.startsWith("api/tts-es") && "cat" in it })
    }

    @Test
    fun addsOneCardThenAllCardsToAnki() {
        standIns.addDeck("Spanish")
        val vm = newViewModel()
        vm.draft("sol - sun\nluna - moon\nmar - sea")

        vm.addToAnki()
        var state = vm.awaitState { it.cards.size == 2 }
        assertEquals("Card added to Spanish! 2 card(s) remaining.", state.statusMessage)
        assertEquals(listOf("luna", "mar"), state.cards.map { it.front })

        vm.addAllToAnki()
        state = vm.awaitState { !it.isAddingAllToAnki }
        assertEquals("All 2 card(s) added to Spanish deck!", state.statusMessage)
        assertTrue(state.cards.all { it.addedToAnki })
        assertEquals(setOf("sol", "luna", "mar"), standIns.ankiDroid.notes.values.map { it.fields[0] }.toSet())
        val spanish = standIns.ankiDroid.decks.values.single { it.name == "Spanish" }.id
        assertTrue(standIns.ankiDroid.cards.all { it.deckId == spanish })
    }

    @Test
    fun addingWithoutTheAnkiPermissionIsRefused() {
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
    fun reviewsADeck() {
        val deckId = standIns.addDeck("Verbs", "ser" to "to be", "estar" to "to be (state)", "ir" to "to go")
        val vm = newViewModel()

        vm.openReviewMode()
        var state = vm.awaitState { it.currentScreen == AppScreen.REVIEW_DECKS }
        assertEquals(3, state.reviewDecks.single { it.id == deckId }.newCount)

        vm.startReviewDeck(deckId)
        state = vm.awaitState { it.reviewSession != null }
        assertEquals(AppScreen.REVIEW_SESSION, state.currentScreen)
        assertEquals("ser", state.reviewSession!!.question)
        vm.showReviewAnswer()
        assertTrue(vm.state.value.reviewSession!!.isAnswerVisible)

        vm.answerReviewCard(3)
        state = vm.awaitState { it.reviewSession?.question == "estar" && !it.isSubmittingReviewAnswer }
        assertEquals(AnkiDroidStandIn.REVIEW, standIns.ankiDroid.cards.first().queue)

        vm.saveReviewCardText("estar", "to be (temporary)", emptyList())
        state = vm.awaitState { it.statusMessage == "Card text updated." }
        val estar = state.reviewSession!!.noteId
        assertEquals(listOf("estar", "to be (temporary)"), standIns.ankiDroid.notes.getValue(estar).fields)

        vm.deleteCurrentReviewCard()
        state = vm.awaitState { it.reviewSession?.question == "ir" }
        assertFalse(estar in standIns.ankiDroid.notes)

        vm.answerReviewCard(4)
        state = vm.awaitState { it.currentScreen == AppScreen.REVIEW_DECKS }
        assertEquals(null, state.reviewSession)
        assertEquals("No cards due in Verbs.", state.statusMessage)
    }

    @Test
    fun setsUpAppBlocking() {
        val deckId = standIns.addDeck("Verbs", "ser" to "to be")
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.instagram.android"; name = "Main" } },
        )
        val vm = newViewModel()

        vm.openAppBlockingSettings()
        assertEquals(AppScreen.APP_BLOCKING_SETTINGS, vm.state.value.currentScreen)
        vm.setAppBlockingEnabled(true)
        assertTrue(vm.state.value.appBlockingSettings.isEnabled)
        assertEquals("App blocking enabled. Finish setup below.", vm.state.value.statusMessage)

        vm.openAppBlockingApps()
        assertEquals(AppScreen.APP_BLOCKING_APPS, vm.state.value.currentScreen)
        assertEquals(listOf("com.instagram.android"), vm.state.value.appBlockingAvailableApps.map { it.packageName })
        vm.toggleAppBlockingPackage("com.instagram.android")
        assertEquals(setOf("com.instagram.android"), vm.state.value.appBlockingSettings.blockedPackages)

        vm.openAppBlockingDecks()
        assertEquals(AppScreen.APP_BLOCKING_DECKS, vm.state.value.currentScreen)
        assertTrue(vm.state.value.appBlockingAvailableDecks.any { it.id == deckId })
        vm.toggleAppBlockingDeck(deckId)
        assertEquals(setOf(deckId), vm.state.value.appBlockingSettings.selectedDeckIds)
        vm.toggleAppBlockingDeck(deckId)
        assertEquals(emptySet<Long>(), vm.state.value.appBlockingSettings.selectedDeckIds)

        vm.setAppBlockingEnabled(false)
        assertEquals("App blocking disabled.", vm.state.value.statusMessage)
    }

    @Test
    fun logsInToAnkiWebAndMirrorsItsMedia() {
        val vm = newViewModel()
        vm.openAnkiWebLogin()
        vm.updateAnkiWebUsername(StandIns.ANKIWEB_USER)
        vm.updateAnkiWebPassword("wrong")
        vm.saveAnkiWebCredentialsAndSync()
        var state = vm.awaitState { it.ankiWebLoginError.isNotEmpty() }
        assertEquals("Invalid username or password.", state.ankiWebLoginError)
        assertTrue(state.isAnkiWebLoginDialogOpen)

        vm.updateAnkiWebPassword(StandIns.ANKIWEB_PASSWORD)
        vm.saveAnkiWebCredentialsAndSync()
        state = vm.awaitState { !it.isMirroringMedia && it.mirrorStatus.startsWith("Downloaded") }
        assertEquals("Downloaded 2 images from AnkiWeb", state.mirrorStatus)
        assertEquals("", state.ankiWebLoginError)
        val mirror = File(app.filesDir, "anki_media_mirror")
        assertEquals(BackendStandIn.png(1).toList(), File(mirror, "sun.png").readBytes().toList())
        assertTrue(File(mirror, "moon.png").exists())
    }

    @Test
    fun themeModeIsKeptForANewViewModel() {
        val vm = newViewModel()
        assertEquals("light", vm.state.value.themeMode)
        vm.setThemeMode(ThemePreferenceStore.MODE_DARK)
        assertEquals("dark", vm.state.value.themeMode)

        assertEquals("dark", newViewModel().state.value.themeMode)
    }

    @Test
    fun customInstructionsGoWithTheNextDraft() {
        val vm = newViewModel()
        vm.saveCustomInstructions("  in Spanish  ")
        assertEquals("in Spanish", vm.state.value.customInstructions)
        assertEquals("Custom LLM instructions saved.", vm.state.value.statusMessage)

        val state = vm.draft("sol - sun")
        assertEquals("sun (in Spanish)", state.back)
    }

    @Test
    fun pendingReviewQueueSurvivesARestart() {
        val vm = newViewModel()
        vm.draft("sol - sun\nluna - moon")
        vm.selectCardIndex(1)
        vm.onBackChange("the moon")
        ShadowLooper.idleMainLooper()

        val restarted = newViewModel().state.value
        assertEquals(AppScreen.COMPOSER, restarted.currentScreen)
        assertEquals(listOf("sol" to "sun", "luna" to "the moon"), restarted.cards.map { it.front to it.back })
        assertEquals(1, restarted.currentCardIndex)
    }
}
