/*
 * Makes sure each image referenced by a note's HTML has a non-empty copy in the app's media mirror
 * directory. For each img src it skips paths that leave the mirror or are already present, then
 * asks the manager to copy existing AnkiDroid media. Only after that does it look for a download
 * URL, trying a data-original-url attribute, then a link in a matching note field, then a fixed
 * endpoint for names starting with img-. The repaired count is only logged, and an exception ends
 * the loop with a failed Result.
 */
package com.melmeria.masterki.anki

import android.util.Log
import java.io.File

internal class SyncNoteMedia(
    private val manager: AnkiDroidManager,
    private val html: String,
    private val noteId: Long
) {
    suspend operator fun invoke(): Result<Unit> =
        try {
            val imgRegex = Regex("""<img\b[^>]*?\bsrc\s*=\s*["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE)
            val filesDir = manager.context.filesDir
            var repairedCount = 0

            for (match in imgRegex.findAll(html)) {
                val src = match.groupValues[1]
                
                val mirrorDir = File(filesDir, ANKI_MEDIA_MIRROR_DIR).apply { mkdirs() }
                val localMirrorFile = File(mirrorDir, src)
                // Canonical paths resolve ".." segments, so a src such as ../x that escapes the
                // mirror is rejected before anything is written.
                if (!isInsideDir(localMirrorFile, mirrorDir)) {
                    Log.w(manager.tag, "syncNoteMedia: skipping $src, path resolves outside media mirror")
                    continue
                }
                if (localMirrorFile.exists() && localMirrorFile.length() > 0L) {
                    continue
                }

                if (manager.mirrorExistingAnkiMedia(src)) {
                    repairedCount++
                    continue
                }
                
                val imgTag = match.value
                val urlRegex = Regex("""data-original-url\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
                var urlMatchValue = urlRegex.find(imgTag)?.groupValues?.get(1)
                if (urlMatchValue == null) {
                    val note = manager.api.getNote(noteId)
                    // Each matching field overwrites the URL, so the last field containing both
                    // the filename and "http" wins, and its first link is used even if it is not
                    // next to the filename.
                    note?.fields?.forEach { field ->
                        if (field.contains(src) && field.contains("http")) {
                            val httpRegex = Regex("""(https?://[^\s"<>'()]+)""").find(field)
                            httpRegex?.value?.let { urlMatchValue = it }
                        }
                    }
                }
                if (urlMatchValue == null && src.startsWith("img-", true)) {
                    urlMatchValue = "https://images.example/masterki-api/images/$src"
                }

                if (urlMatchValue != null) {
                    Log.d(manager.tag, "syncNoteMedia: downloading $src from $urlMatchValue")
                    if (manager.downloadToMirror(urlMatchValue!!, src)) {
                        repairedCount++
                    }
                }
            }
            Log.d(manager.tag, "syncNoteMedia: noteId=$noteId completed, repaired $repairedCount images")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w(manager.tag, "syncNoteMedia failed noteId=$noteId", e)
            Result.failure(e)
        }

    private fun isInsideDir(file: File, dir: File): Boolean {
        val basePath = dir.canonicalPath
        // The trailing separator stops a sibling directory such as mirror2 from passing as inside
        // mirror.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }
}
