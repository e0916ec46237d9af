/*
 * Exercises BackendRepository over HTTP against BackendStandIn, one call per backend feature: card
 * drafting, memory aids, paged image search, image import, upload and generation, and speech. It
 * also checks how failures turn into Result errors with readable messages.
 */
package com.melmeria.masterki.data

import com.melmeria.masterki.stubs.BackendStandIn
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendRepositoryTest {
    private val backend = BackendStandIn()
    private val repository = BackendRepository(backend.baseUrl)

    @After
    fun tearDown() = backend.close()

    @Test
    fun draftsCardsFromTextWithTheCustomInstruction() = runBlocking {
        // Input and instruction are trimmed, and both a dash and a colon split a line into front
        // and back. With a blank instruction nothing is appended, so the single word uno comes
        // back as the back.
        val cards = repository.draftMultiCards("  gato - cat\nperro: dog ", "  Spanish  ").getOrThrow()
        assertEquals(listOf("gato" to "cat (Spanish)", "perro" to "dog (Spanish)"), cards.map { it.front to it.back })
        assertEquals("A picture of gato", cards[0].imagePrompt)
        assertTrue(repository.draftMultiCards("uno", " ").getOrThrow().single().back == "uno")
    }

    @Test
    fun memoryAidsDifferByTechnique() = runBlocking {
        val visual = repository.generateMnemonic("gato", "cat", "visual").getOrThrow()
        val story = repository.generateMnemonic("gato", "cat", "story").getOrThrow()
        assertNotEquals(visual, story)
        assertTrue(story.contains("gato") && story.contains("cat"))
    }

    @Test
    fun imageSearchPagesThroughTheCursor() = runBlocking {
        // The first page takes 24 of SEARCH_RESULTS items, and its cursor fetches the rest. The
        // last page has no cursor, and its first item is titled sun 24 because titles count from
        // 0.
        val first = repository.searchImages("sun", 24, null).getOrThrow()
        val second = repository.searchImages("sun", 24, first.nextCursor).getOrThrow()
        assertEquals(24, first.items.size)
        assertEquals(BackendStandIn.SEARCH_RESULTS - 24, second.items.size)
        assertNull(second.nextCursor)
        assertEquals("sun 24", second.items.first().title)
    }

    @Test
    fun importedUploadedGeneratedImagesAndSpeechAreServed() = runBlocking {
        val found = repository.searchImages("moon", 1, null).getOrThrow().items.single()
        val imported = repository.importImage(found.fullUrl).getOrThrow()
        assertArrayEquals(URL(found.fullUrl).readBytes(), URL(imported).readBytes())

        val uploaded = repository.uploadImage(byteArrayOf(1, 2, 3), "image/jpeg").getOrThrow()
        assertTrue(uploaded.endsWith(".jpg"))
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(uploaded).readBytes())

        val generated = repository.generateAiImage(" a red fox ").getOrThrow()
        // The bytes match the PNG seeded by the hash of the trimmed prompt, so the prompt arrived
        // as a red fox with no spaces at either end.
        assertArrayEquals(BackendStandIn.png(" a red fox ".trim().hashCode()), URL(generated).readBytes())

        val audio = repository.generateTts("hola").getOrThrow()
        // RIFF is the first four bytes of a WAV file.
        assertEquals("RIFF", String(URL(audio).readBytes().copyOf(4)))
    }

    @Test
    fun errorsBecomeMessages() = runBlocking {
        backend.failWithStatus = 503
        assertEquals("Backend error (503)", repository.generateTts("hola").exceptionOrNull()?.message)
        assertEquals("Backend error (503)", repository.searchImages("sun", 5, null).exceptionOrNull()?.message)

        // Binding port 0 and closing the socket at once yields a port on which nothing listens, so
        // the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = BackendRepository("http://127.0.0.1:$closedPort/masterki-api/")
        assertTrue(unreachable.draftMultiCards("gato").exceptionOrNull()!!.message!!.startsWith("Cannot reach backend at 127.0.0.1"))
    }
}
