/*
 * Exercises AnkiDroidManager against AnkiDroidStandIn, installed for the app with the read/write
 * grant, and checks the stored notes, cards, tags and media files directly. A loopback HTTP server
 * answers every request with its own path as the body, so each downloaded media file can be
 * matched to the URL it came from. The tests cover adding cards with images and audio, due counts
 * per deck, the answer queue, editing text and images, deletion, and the checks for installation
 * and permission.
 */
package com.melmeria.masterki.anki

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ichi2.anki.FlashCardsContract
import com.melmeria.masterki.stubs.AnkiDroidStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnkiDroidManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var anki: AnkiDroidStandIn
    private lateinit var manager: AnkiDroidManager
    /**
     * Port 0 lets the system choose a free port; url() reads it back from the server's address.
     */
    private val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        anki = AnkiDroidStandIn.install(app)
        shadowOf(app).grantPermissions(FlashCardsContract.READ_WRITE_PERMISSION)
        manager = AnkiDroidManager(app)
        // Echoes the request path as the body, which is why a file fetched from "cat.png" contains
        // "/cat.png".
        files.createContext("/") { exchange ->
            val body = exchange.requestURI.path.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        files.start()
    }

    @After
    fun tearDown() = files.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${files.address.port}/$path"

    /**
     * Adds a note with model id 1 and then moves all of its cards into the given deck, since
     * addNote alone does not set the deck.
     */
    private fun addBasic(deckId: Long, front: String, back: String) = anki.addNote(1L, listOf(front, back)).also { note ->
        anki.cards.filter { it.noteId == note.id }.forEach { it.deckId = deckId }
    }

    @Test
    fun addCardStoresNoteWithMediaInTheChosenDeck() = runBlocking {
        val deckId = anki.addDeck("Spanish")
        val noteId = manager.addCard("gato", "cat\nfeline", deckId, listOf(url("cat.png")), url("gato.mp3")).getOrThrow()

        val note = anki.notes.getValue(noteId)
        assertEquals("MasterKi", anki.models.getValue(note.modelId).name)
        assertEquals("gato", note.fields[0])
        // The newline in the back becomes <br>, and the audio is added to the back as a sound tag.
        assertTrue(note.fields[1].startsWith("cat<br>feline<br>[sound:audio-"))
        // Images go in the third field, each one keeping its source URL in data-original-url.
        assertTrue(note.fields[2].contains("data-original-url=\"${url("cat.png")}\""))
        // With one image the tag is "IMG:1"; after two images are synced below it becomes "IMG:2".
        assertEquals("IMG:1", note.tags)
        assertEquals(listOf(deckId), anki.cards.filter { it.noteId == noteId }.map { it.deckId })
        val media = anki.mediaDir.listFiles()!!.map { it.name to it.readText() }.toMap()
        val image = media.keys.single { it.startsWith("img-") && it.endsWith(".png") }
        assertEquals("/cat.png", media[image])
        // Each downloaded image is written both to AnkiDroid's media folder and to the app's own
        // mirror folder.
        assertTrue(File(app.filesDir, "anki_media_mirror/$image").exists())
        assertTrue(media.any { it.key.endsWith(".mp3") && it.value == "/gato.mp3" })
    }

    @Test
    fun decksAndReviewDecksCarryDueCounts() {
        val deckId = anki.addDeck("Verbs")
        addBasic(deckId, "ser", "to be")
        addBasic(deckId, "estar", "to be (state)")
        // Makes the last card a review card with due set to 1, leaving one new card and one review
        // card.
        anki.cards.last().apply { queue = AnkiDroidStandIn.REVIEW; due = 1 }

        assertEquals(listOf("Default", "Verbs"), manager.listDecks().map { it.name })
        val verbs = manager.listReviewDecks().single { it.id == deckId }
        // Counts are in the order new, learning, review: one card of each of the two kinds set up
        // above.
        assertEquals(listOf(1, 0, 1), listOf(verbs.newCount, verbs.learningCount, verbs.reviewCount))
        assertEquals(2, manager.getDeckDueStatus(setOf(deckId)).totalDue)
        // With two cards still due, the status is incomplete whether or not the extra id 999 names
        // a deck.
        assertFalse(manager.getDeckDueStatus(setOf(deckId, 999L)).isComplete)
    }

    @Test
    fun answeringMovesTheQueueOn() = runBlocking {
        val deckId = anki.addDeck("Verbs")
        val first = addBasic(deckId, "ser", "to be")
        val second = addBasic(deckId, "ir", "to go")

        val card = manager.getNextReviewCard(deckId).getOrThrow()!!
        assertEquals(first.id, card.noteId)
        assertEquals("ser", card.question)
        assertEquals("to be", card.answer)
        // One label per answer button; the third one, "3d", is what the review screen shows under
        // Good.
        assertEquals(listOf("1m", "1d", "3d", "7d"), card.nextReviewTimes)
        // Peeking past the current card by note id and card ordinal returns the next card without
        // answering the current one.
        assertEquals(second.id, manager.peekNextReviewCard(deckId, card.noteId, card.cardOrd).getOrThrow()!!.noteId)

        // Passes 3 as the ease and 2 000 ms as the time taken; afterwards the queue moves to the
        // second note and only one new card remains.
        manager.answerReviewCard(card.noteId, card.cardOrd, 3, 2_000L).getOrThrow()
        assertEquals(second.id, manager.getNextReviewCard(deckId).getOrThrow()!!.noteId)
        assertEquals(1, manager.listReviewDecks().single { it.id == deckId }.newCount)
        manager.answerReviewCard(second.id, 0, 1, 2_000L).getOrThrow()
        // Once both cards are answered, nothing is due now and the result is a success holding
        // null, not a failure.
        assertNull(manager.getNextReviewCard(deckId).getOrThrow())
        // An unknown note id comes back as a failed Result, not a thrown exception.
        assertTrue(manager.answerReviewCard(12345L, 0, 3, 1L).isFailure)
    }

    @Test
    fun editingTextKeepsRetainedMediaAndMemoryAidGoesFirst() = runBlocking {
        val noteId = manager.addCard("perro", "dog", 1L, listOf(url("a.png"), url("b.png")), null).getOrThrow()
        // Takes the src of the first image in the third field; it is the only image the edit below
        // keeps.
        val keep = Regex("""src="([^"]+)"""").findAll(anki.notes.getValue(noteId).fields[2]).first().groupValues[1]

        // Images whose sources are not in the keep list are dropped from the third field.
        manager.updateReviewCardText(noteId, "el perro", "the dog", listOf(keep)).getOrThrow()
        manager.prependMemoryAidToBack(noteId, "Think of a\nparrot & co").getOrThrow()

        val fields = anki.notes.getValue(noteId).fields
        assertEquals("el perro", fields[0])
        // The aid goes before the old back with a blank line between; its newline becomes <br> and
        // & is escaped to &amp;.
        assertEquals("Think of a<br>parrot &amp; co<br><br>the dog", fields[1])
        assertEquals(1, Regex("<img").findAll(fields[2]).count())
        assertTrue(fields[2].contains(keep))
        val card = manager.getReviewCard(noteId, 0, 4, emptyList()).getOrThrow()
        // The review card gives the answer as plain text with the escaping undone, while
        // answerHtml still holds the image markup.
        assertTrue(card.answer.startsWith("Think of a\nparrot & co"))
        assertTrue(card.answerHtml.contains(keep))

        // The same URL given twice gives two images, so duplicates are not merged, and the tag is
        // "IMG:2".
        manager.syncReviewImages(noteId, "el perro", "the dog", listOf(url("c.png"), url("c.png"))).getOrThrow()
        val images = anki.notes.getValue(noteId).fields[2]
        assertEquals(2, Regex("<img").findAll(images).count())
        assertTrue(images.contains("data-original-url=\"${url("c.png")}\""))
        assertEquals("IMG:2", anki.notes.getValue(noteId).tags)
    }

    @Test
    fun deletingACardRemovesItsNoteAndQueueEntry() = runBlocking {
        val note = addBasic(1L, "uno", "one")
        val card = manager.getNextReviewCard(1L).getOrThrow()!!

        manager.deleteReviewCard(card.noteId).getOrThrow()

        assertFalse(note.id in anki.notes)
        // Deleting also removes the card from the manager's queue for its deck, not only from the
        // note store.
        assertTrue(manager.shadowQueueByDeck.getValue(1L).isEmpty())
        // A second delete of the same note fails because the note no longer exists.
        assertTrue(manager.deleteReviewCard(note.id).isFailure)
    }

    @Test
    fun installedAndPermissionChecks() = runBlocking {
        assertTrue(manager.isInstalled())
        assertTrue(manager.hasReadWritePermission())
        shadowOf(app).denyPermissions(FlashCardsContract.READ_WRITE_PERMISSION)
        assertFalse(manager.hasReadWritePermission())
        // Without the read/write permission, adding a card fails instead of throwing.
        assertTrue(manager.addCard("a", "b", 1L, emptyList(), null).isFailure)
        shadowOf(app.packageManager).deletePackage("com.ichi2.anki")
        assertFalse(manager.isInstalled())
    }
}
