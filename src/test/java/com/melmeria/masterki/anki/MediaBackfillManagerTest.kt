/*
 * Checks that note media missing on the device is recovered from an AnkiDroid backup package into
 * the app's media mirror, both when the cascade is run directly and through the periodic
 * background worker. The shared setup creates a note that refers to an image and a sound, plus a
 * backup whose media index maps numbered zip entries to file names.
 */
package com.melmeria.masterki.anki

import android.app.Application
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.ichi2.anki.FlashCardsContract
import com.melmeria.masterki.stubs.AnkiDroidStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.melmeria.masterki.background.AnkiMediaSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaBackfillManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The backup's media entry maps zip entry names to real file names; only sun.png is used by
     * the note, and the sound file is missing from the backup.
     */
    private fun noteWithMediaOnlyInABackup() {
        val anki = AnkiDroidStandIn.install(app)
        shadowOf(app).grantPermissions(FlashCardsContract.READ_WRITE_PERMISSION)
        anki.addNote(1L, listOf("sol", """sun <img src="sun.png"> [sound:sol.mp3]"""))
        val backupDir = File(Environment.getExternalStorageDirectory(), "AnkiDroid/backup").apply { mkdirs() }
        ZipOutputStream(File(backupDir, "collection.apkg").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("media"))
            zip.write("""{"0":"sun.png","1":"other.png"}""".toByteArray())
            zip.putNextEntry(ZipEntry("0"))
            zip.write(byteArrayOf(1, 2, 3))
            zip.putNextEntry(ZipEntry("1"))
            zip.write(byteArrayOf(4))
        }
    }

    @Test
    fun recoversMissingNoteMediaFromABackupPackage() = runBlocking {
        noteWithMediaOnlyInABackup()

        val result = MediaBackfillManager(app).runCascade { _, _ -> }

        // Only the backup strategy recovered anything, so it is the only one listed.
        assertEquals(listOf("S4:Backup"), result.strategiesUsed)
        assertEquals(1, result.recovered)
        // The one file still missing matches the sound file, which the backup does not hold.
        assertEquals(1, result.stillMissing)
        assertEquals(listOf<Byte>(1, 2, 3), File(app.filesDir, "anki_media_mirror/sun.png").readBytes().toList())
    }

    @Test
    fun aBackupThatCannotBeOpenedIsAFailedResult() {
        // A backup file that does not exist gives a failed Result instead of throwing.
        val result = AnkiBackupRecoverer(app).recoverMediaFromBackup(File(app.cacheDir, "gone.apkg"), File(app.filesDir, "mirror")) { _, _ -> }
        assertTrue(result.isFailure)
    }

    @Test
    fun theBackfillIsScheduledOnceAndRunsInTheBackground() {
        noteWithMediaOnlyInABackup()
        // Replaces WorkManager with the test version so scheduling can be inspected and periodic
        // work can be triggered by hand.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AnkiMediaSyncWorker.schedule(app)
        // Scheduling twice still leaves a single entry under the unique work name, as the single()
        // below requires.
        AnkiMediaSyncWorker.schedule(app)

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("anki_media_backfill_periodic").get().single()
        // Marks the period as elapsed so the test driver runs the worker now instead of waiting
        // for the interval.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        val mirrored = File(app.filesDir, "anki_media_mirror/sun.png")
        // The file is polled for up to ten seconds instead of checked once, so the assertion does
        // not race the worker finishing.
        val deadline = System.currentTimeMillis() + 10_000
        while (!mirrored.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf<Byte>(1, 2, 3), mirrored.readBytes().toList())
    }
}
