/*
 * Restores media from an Anki backup zip. The stream is unpacked into a fixed cache folder, where
 * the "media" JSON file maps each stored entry name to a file name. Each mapped file is then
 * copied into the target folder under that name. recoverMediaFromBackup only opens the file and
 * passes the stream on, so both methods report errors as a failed Result instead of throwing.
 * Progress arrives as (done, total) counts.
 */
package com.melmeria.masterki.anki

import android.content.Context
import android.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

class AnkiBackupRecoverer(private val context: Context) {
    private val tag = "AnkiBackupRecoverer"
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    /**
     * Reads the mapping as a flat JSON object of string keys and string values, such as {"0":
     * "cat.jpg"}.
     */
    private val mapAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
    )

    fun recoverMediaFromBackup(
        backupFile: File, 
        targetDir: File, 
        onProgress: (Int, Int) -> Unit
    ): Result<Unit> {
        // If the file can't be opened, the exception becomes a failed Result and the stream method
        // is never called.
        return runCatching { FileInputStream(backupFile) }
            .fold({ recoverMediaFromStream(it, targetDir, onProgress) }, { Result.failure(it) })
    }

    fun recoverMediaFromStream(
        inputStream: InputStream, 
        targetDir: File, 
        onProgress: (Int, Int) -> Unit
    ): Result<Unit> = runCatching {
        Log.d(tag, "Recovering from stream into ${targetDir.absolutePath}")
        
        // 1. Extract zip to a temporary location
        val tempDir = File(context.cacheDir, "anki_backup_temp")
        // Clearing first keeps entries from an earlier run from being taken as part of this
        // backup.
        tempDir.deleteRecursively()
        tempDir.mkdirs()
        
        ZipInputStream(inputStream).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val outFile = File(tempDir, entry.name)
                    // Skip entries whose names point outside the temporary directory
                    if (outFile.canonicalPath.startsWith(tempDir.canonicalPath + File.separator)) {
                        FileOutputStream(outFile).use { fos ->
                            zis.copyTo(fos)
                        }
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }

        // 2. Read the 'media' file (JSON mapping)
        val mediaJsonFile = File(tempDir, "media")
        if (!mediaJsonFile.exists()) {
            // Thrown inside runCatching, so it becomes the returned failure, and the temporary
            // folder stays until the next run clears it.
            throw IllegalStateException("No 'media' mapping found in backup.")
        }

        // A JSON null gives an empty map, so nothing is copied and onProgress is never called.
        val mediaMap = mapAdapter.fromJson(mediaJsonFile.readText()) ?: emptyMap()
        val total = mediaMap.size
        Log.d(tag, "Found $total media files in backup mapping")

        // 3. Copy files to target dir with original names
        var count = 0
        if (!targetDir.exists()) targetDir.mkdirs()

        mediaMap.forEach { (numericName, originalName) ->
            val sourceFile = File(tempDir, numericName)
            if (sourceFile.exists()) {
                val destFile = File(targetDir, originalName)
                // Don't overwrite if it already exists and is the same size;
                // skip names that point outside the target directory
                if (destFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator) &&
                    (!destFile.exists() || destFile.length() != sourceFile.length())
                ) {
                    // A file of the same size is kept, and a file of a different size is replaced.
                    sourceFile.copyTo(destFile, overwrite = true)
                }
            }
            // Missing or skipped entries are still counted, so the last report equals total; with
            // 45 entries, reports come at 20, 40 and 45.
            count++
            if (count % 20 == 0 || count == total) {
                onProgress(count, total)
            }
        }

        tempDir.deleteRecursively()
        Log.d(tag, "Backup recovery complete.")
    }
}
