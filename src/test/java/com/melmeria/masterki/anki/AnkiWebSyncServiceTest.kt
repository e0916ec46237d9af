/*
 * Runs AnkiWebSyncService.syncMedia against an AnkiWebStandIn server that holds thirty small media
 * files. The build's sync base URL is pointed at that server before each test and restored
 * afterwards, so other tests keep the default.
 */
package com.melmeria.masterki.anki

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melmeria.masterki.BuildConfig
import com.melmeria.masterki.stubs.AnkiWebStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnkiWebSyncServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each file's first byte is its index, which lets the test tell files apart: pic30.png holds
     * 30 and 7.
     */
    private val media = (1..30).associate { "pic$it.png" to byteArrayOf(it.toByte(), 7) }
    private val ankiWeb = AnkiWebStandIn("ana@example.org", "secret", media)
    /**
     * Saved when the test object is created, before setUp changes it, so tearDown can put it back.
     */
    private val defaultBaseUrl = BuildConfig.ANKIWEB_SYNC_BASE_URL

    @Before
    fun setUp() {
        BuildConfig.ANKIWEB_SYNC_BASE_URL = ankiWeb.baseUrl
    }

    @After
    fun tearDown() {
        BuildConfig.ANKIWEB_SYNC_BASE_URL = defaultBaseUrl
        ankiWeb.close()
    }

    @Test
    fun downloadsMissingMediaIntoTheMirror() = runBlocking {
        val mirror = File(app.filesDir, "anki_media_mirror").apply { mkdirs() }
        // A file already in the mirror is neither downloaded nor overwritten, so 29 of the 30
        // files are fetched and its byte 9 survives.
        File(mirror, "pic1.png").writeBytes(byteArrayOf(9))
        val progress = mutableListOf<Pair<Int, Int>>()

        val result = AnkiWebSyncService(app).syncMedia("ana@example.org", "secret") { done, total -> progress += done to total }.getOrThrow()

        assertEquals(AnkiWebSyncService.SyncResult(downloaded = 29, total = 29), result)
        // Progress is reported before any download, after the first 25 files, and at the end, each
        // time against the total of 29.
        assertEquals(listOf(0 to 29, 25 to 29, 29 to 29), progress)
        assertEquals(listOf<Byte>(9), File(mirror, "pic1.png").readBytes().toList())
        assertEquals(listOf<Byte>(30, 7), File(mirror, "pic30.png").readBytes().toList())
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        val result = AnkiWebSyncService(app).syncMedia("ana@example.org", "wrong") { _, _ -> }
        // Bad credentials come back as a failed Result with a message meant for the user.
        assertEquals("Invalid AnkiWeb username or password.", result.exceptionOrNull()?.message)
    }
}
