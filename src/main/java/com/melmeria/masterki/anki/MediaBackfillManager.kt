/*
 * Finds every local image and sound file named in AnkiDroid note fields and copies as many as it
 * can into an app-private mirror directory, trying several sources in turn. runCascade first
 * builds the set of referenced names from the provider's Note table, then treats a name as missing
 * when its mirror copy is absent or empty. Each strategy runs only while names are still missing.
 * After each useful pass, the shared missing set is pruned by checking the mirror directory again.
 * The two backup-based strategies are public and also have defaults, so they can be called on
 * their own; they delegate archive extraction to AnkiBackupRecoverer.
 */
package com.melmeria.masterki.anki

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.ichi2.anki.FlashCardsContract
import com.ichi2.anki.api.AddContentApi
import java.io.File

/**
 * Copies media referenced by AnkiDroid notes into the app's local mirror directory.
 *
 * Cascade order:
 *   1. S3.5 Downloads scan — find the newest `.colpkg`/`.apkg` indexed in
 *      `MediaStore.Downloads` and recover media from it (Android 10+).
 *   2. S4 backup scan — look for the most recent `.colpkg`/`.apkg`
 *      in well-known directories.
 *   3. S1 `_data` column probe — query `content://com.ichi2.anki.flashcards/media`
 *      (and the Note table) for the `_data` column.
 *   4. S2 MediaStore lookup — query the `Images` table by filename and
 *      copy via the `_data` path or `openInputStream`.
 */
class MediaBackfillManager(private val context: Context) {
    private val tag = "MediaBackfillManager"

    /**
     * Per-run outcome: recovered is the number of referenced names present and non-empty in the
     * mirror at the end, including ones already there before the run, and stillMissing is what is
     * left in the missing set. Example: 10 referenced, 6 already mirrored, 3 found this run gives
     * recovered=9 and stillMissing=1.
     */
    data class BackfillResult(
        val recovered: Int,
        val stillMissing: Int,
        val strategiesUsed: List<String>,
    )

    /**
     * Called at the start of every entry point so the directory exists before anything is listed
     * or copied into it; the result of mkdirs is not checked.
     */
    fun getMirrorDir(): File {
        val dir = File(context.filesDir, ANKI_MEDIA_MIRROR_DIR)
        dir.mkdirs()
        return dir
    }

    /**
     * Runs the full cascade and returns the combined recovery result.
     *
     * Ordering:
     *   1. discoverFilenamesFromNotes() builds truth from AnkiDroid's own DB
     *   2. S3.5 MediaStore.Downloads scan (Android 10+)
     *   3. S4 backup scan (filesystem heuristics)
     *   4. S1 _data column probe
     *   5. S2 MediaStore lookup by filename (only for at most 500 missing files)
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "NestedBlockDepth")
    suspend fun runCascade(onProgress: (Int, Int) -> Unit): BackfillResult {
        val mirrorDir = getMirrorDir()

        // Only names that resolve strictly inside the mirror directory come back from here, so
        // every later File(mirrorDir, name) stays under that directory.
        val referencedFilenames = discoverFilenamesFromNotes()
        Log.d(tag, "runCascade discovered ${referencedFilenames.size} referenced filenames")

        // A zero-byte file counts as missing, so an empty file left from an earlier failed copy is
        // tried again.
        val missingSet = referencedFilenames.filterTo(mutableSetOf()) { filename ->
            val dest = File(mirrorDir, filename)
            !dest.exists() || dest.length() <= 0L
        }

        val strategiesUsed = mutableListOf<String>()
        // The early return reports 0 for both counts, rather than the count of files already
        // mirrored that the end of this method reports.
        if (missingSet.isEmpty()) {
            Log.d(tag, "runCascade: all referenced files already mirrored")
            return BackfillResult(recovered = 0, stillMissing = 0, strategiesUsed = emptyList())
        }

        Log.d(tag, "runCascade: ${missingSet.size} files missing, running strategies")

        // S3.5: MediaStore.Downloads scan (Android 10+)
        if (missingSet.isNotEmpty()) {
            // A failed Result is ignored and the cascade moves on. The strategy is recorded when
            // its file-count delta is positive or when any missing name now has content.
            val s35Recovered = tryDownloadsMediaStoreScan(mirrorDir, onProgress)
            if (s35Recovered.isSuccess) {
                val recovered = s35Recovered.getOrThrow()
                // The count is a file-count change, so a zero-length leftover that was filled in
                // counts only through the missing set.
                if (recovered > 0 || missingSet.any { File(mirrorDir, it).length() > 0L }) {
                    // Pruning always re-checks the disk rather than trusting the returned count,
                    // because the backup strategies count added directory entries, not the names
                    // they matched.
                    missingSet.removeAll { filename ->
                        val dest = File(mirrorDir, filename)
                        dest.exists() && dest.length() > 0L
                    }
                    strategiesUsed.add("S3.5:Downloads")
                    Log.d(tag, "S3.5 recovered $recovered files, ${missingSet.size} still missing")
                }
            }
        }

        // S4: Backup scan (well-known directories)
        if (missingSet.isNotEmpty()) {
            // Runs only if names are still missing after the Downloads scan, using the same
            // record-and-prune rule as that scan.
            val backupRecovered = tryBackupScan(mirrorDir, onProgress)
            if (backupRecovered.isSuccess) {
                val recovered = backupRecovered.getOrThrow()
                if (recovered > 0 || missingSet.any { File(mirrorDir, it).length() > 0L }) {
                    missingSet.removeAll { filename ->
                        val dest = File(mirrorDir, filename)
                        dest.exists() && dest.length() > 0L
                    }
                    strategiesUsed.add("S4:Backup")
                    Log.d(tag, "S4 recovered $recovered files, ${missingSet.size} still missing")
                }
            }
        }

        // S1: _data column probe
        if (missingSet.isNotEmpty()) {
            // S1 receives the live missing set and only reads it; the caller prunes it afterwards,
            // and only when S1 reports at least one copy.
            val s1Recovered = tryDataColumnProbe(missingSet, mirrorDir)
            if (s1Recovered > 0) {
                missingSet.removeAll { filename ->
                    val dest = File(mirrorDir, filename)
                    dest.exists() && dest.length() > 0L
                }
                strategiesUsed.add("S1:_data")
                Log.d(tag, "S1 recovered $s1Recovered files, ${missingSet.size} still missing")
            }
        }

        // S2: MediaStore lookup by filename
        if (missingSet.isNotEmpty() && missingSet.size <= 500) {
            val s2Recovered = tryMediaStoreLookup(missingSet, mirrorDir)
            if (s2Recovered > 0) {
                missingSet.removeAll { filename ->
                    val dest = File(mirrorDir, filename)
                    dest.exists() && dest.length() > 0L
                }
                strategiesUsed.add("S2:MediaStore")
                Log.d(tag, "S2 recovered $s2Recovered files, ${missingSet.size} still missing")
            }
        }

        // Recounted from disk over every referenced name, so files mirrored before this run are
        // included in the total.
        val totalRecovered =
            referencedFilenames.count { filename ->
                val dest = File(mirrorDir, filename)
                dest.exists() && dest.length() > 0L
            }
        return BackfillResult(
            recovered = totalRecovered,
            stillMissing = missingSet.size,
            strategiesUsed = strategiesUsed,
        )
    }

    /**
     * Reads the fields of every note from the AnkiDroid provider. Query failures, such as a
     * missing permission, are logged and give an empty or partial set instead of throwing.
     * Duplicate names across notes collapse into one entry.
     */
    fun discoverFilenamesFromNotes(): Set<String> {
        AddContentApi(context)
        val filenames = mutableSetOf<String>()
        val mirrorDir = getMirrorDir()

        runCatching {
            context.contentResolver.query(
                FlashCardsContract.Note.CONTENT_URI,
                arrayOf(FlashCardsContract.Note.FLDS),
                null,
                null,
                null,
            )?.use { cursor ->
                val fldsIdx = cursor.getColumnIndex(FlashCardsContract.Note.FLDS)
                // If the provider does not expose the fields column, the loop is skipped and the
                // set stays empty.
                if (fldsIdx < 0) return@use
                while (cursor.moveToNext()) {
                    val flds = cursor.getString(fldsIdx) ?: continue
                    // Names such as ../x.png, or ones that resolve to the mirror directory itself,
                    // are dropped here.
                    filenames.addAll(
                        extractLocalMediaFilenames(flds).filter { isInsideDir(mirrorDir, it) },
                    )
                }
            }
        }.onFailure {
            Log.d(tag, "discoverFilenamesFromNotes query failed: ${it.message}")
        }

        return filenames
    }

    /**
     * Strategy S1: query the FlashCards content provider for a `_data` column.
     * If `_data` resolves to a readable file path, copy the file directly.
     */
    private fun tryDataColumnProbe(
        missing: MutableSet<String>,
        target: File,
    ): Int {
        var recovered = 0

        // Probe 1: Try to query the media content provider directly
        val mediaUri = Uri.parse("content://com.ichi2.anki.flashcards/media")
        // The whole cursor loop sits in one runCatching, so an exception on one row, such as a
        // failed copy, ends the loop; copies made before it still count.
        runCatching {
            context.contentResolver.query(
                mediaUri,
                arrayOf("_data", "filename"),
                null,
                null,
                null,
            )?.use { cursor ->
                val dataIdx = cursor.getColumnIndex("_data")
                val filenameIdx = cursor.getColumnIndex("filename")
                if (dataIdx < 0 || filenameIdx < 0) return@use
                while (cursor.moveToNext()) {
                    val path = cursor.getString(dataIdx) ?: continue
                    val filename = cursor.getString(filenameIdx) ?: continue
                    // Rows for names that are not missing are skipped, so files already mirrored
                    // are never overwritten by this probe.
                    if (!missing.contains(filename)) continue

                    val source = File(path)
                    if (!source.exists() || !source.canRead()) continue
                    val dest = File(target, filename)
                    // A destination with the same byte length as the source is treated as already
                    // copied and is not counted.
                    if (dest.exists() && dest.length() == source.length()) continue
                    source.copyTo(dest, overwrite = true)
                    recovered++
                    Log.d(tag, "S1 copied $filename via _data path $path")
                }
            }
        }.onFailure {
            Log.d(tag, "S1 _data probe failed: ${it.message}")
        }

        // Probe 2: If the direct media query recovered nothing, check whether
        // the Note table exposes a readable directory path in `_data`
        if (recovered == 0) {
            runCatching {
                context.contentResolver.query(
                    FlashCardsContract.Note.CONTENT_URI,
                    arrayOf("_data", FlashCardsContract.Note.FLDS),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    val dataIdx = cursor.getColumnIndex("_data")
                    if (dataIdx < 0) return@use
                    // If _data returns a directory, we found the media dir
                    while (cursor.moveToNext()) {
                        val dirPath = cursor.getString(dataIdx) ?: continue
                        val dir = File(dirPath)
                        if (!dir.exists() || !dir.canRead() || !dir.isDirectory) continue
                        // A null listFiles result, meaning the directory could not be listed, is
                        // skipped silently.
                        dir.listFiles()?.forEach { file ->
                            if (missing.contains(file.name)) {
                                val dest = File(target, file.name)
                                if (!dest.exists() || dest.length() != file.length()) {
                                    file.copyTo(dest, overwrite = true)
                                    recovered++
                                    Log.d(tag, "S1 dir-probe copied ${file.name}")
                                }
                            }
                        }
                    }
                }
            }
        }

        return recovered
    }

    /**
     * Strategy S2: query Android's MediaStore `Images` table for each
     * missing filename by `_display_name`. If the `_data` path is readable,
     * copy it directly; otherwise stream the content URI into the mirror directory.
     */
    @Suppress("CognitiveComplexMethod", "NestedBlockDepth")
    private fun tryMediaStoreLookup(
        missing: MutableSet<String>,
        target: File,
    ): Int {
        var recovered = 0
        // From Android 10 on, the external volume is named explicitly; older releases use the
        // fixed external images URI.
        val collectionUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }

        // Each name is queried and caught on its own, so one failing lookup does not stop the
        // others; only the first matching row is used.
        for (filename in missing) {
            runCatching {
                context.contentResolver.query(
                    collectionUri,
                    arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
                    "${MediaStore.Images.Media.DISPLAY_NAME} = ?",
                    arrayOf(filename),
                    null,
                )?.use { cursor ->
                    if (!cursor.moveToFirst()) return@use
                    val dataIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    val idIdx = cursor.getColumnIndex(MediaStore.Images.Media._ID)

                    // If DATA is a readable path, copy directly
                    if (dataIdx >= 0) {
                        val path = cursor.getString(dataIdx)
                        if (!path.isNullOrBlank()) {
                            val source = File(path)
                            if (source.exists() && source.canRead()) {
                                val dest = File(target, filename)
                                if (!dest.exists() || dest.length() != source.length()) {
                                    source.copyTo(dest, overwrite = true)
                                    recovered++
                                    Log.d(tag, "S2 MediaStore DATA path copied $filename")
                                    return@use
                                }
                            }
                        }
                    }

                    // Otherwise try openInputStream via content URI
                    if (idIdx >= 0) {
                        val id = cursor.getLong(idIdx)
                        val contentUri = Uri.withAppendedPath(collectionUri, id.toString())
                        context.contentResolver.openInputStream(contentUri)?.use { input ->
                            val dest = File(target, filename)
                            if (!dest.exists()) {
                                dest.outputStream().use { output -> input.copyTo(output) }
                                if (dest.length() > 0L) {
                                    recovered++
                                    Log.d(tag, "S2 MediaStore stream copied $filename")
                                }
                            }
                        }
                    }
                }
            }.onFailure {
                Log.d(tag, "S2 MediaStore lookup failed for $filename: ${it.message}")
            }
        }

        return recovered
    }

    /**
     * Strategy S3.5: check MediaStore.Downloads for .colpkg/.apkg backups,
     * newest first, and recover media from the most recently modified one
     * via AnkiBackupRecoverer. Returns 0 below Android 10, when the query
     * fails, or when no backup is found.
     */
    @Suppress("CognitiveComplexMethod", "NestedBlockDepth")
    suspend fun tryDownloadsMediaStoreScan(
        target: File = getMirrorDir(),
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): Result<Int> {
        // MediaStore.Downloads exists only from Android 10, so older devices report zero rather
        // than failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Result.success(0)
        }

        val downloadsUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val backupUris = mutableListOf<Pair<Uri, String>>()

        // Query for .colpkg or .apkg files
        runCatching {
            // Rows are sorted newest first by modification time, so the first entry collected is
            // the most recently modified backup.
            context.contentResolver.query(
                downloadsUri,
                arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                ),
                "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ? OR " +
                    "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?",
                arrayOf("%.colpkg", "%.apkg"),
                "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC",
            )?.use { cursor ->
                val fileIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
                val nameIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    val fileId = cursor.getLong(fileIdx)
                    val name = cursor.getString(nameIdx) ?: continue
                    backupUris.add(Uri.withAppendedPath(downloadsUri, fileId.toString()) to name)
                }
            }
        }.onFailure {
            Log.d(tag, "S3.5 MediaStore.Downloads query failed: ${it.message}")
            // This return leaves the whole function, not just the lambda, so a failed query is
            // reported as success with zero.
            return Result.success(0)
        }

        if (backupUris.isEmpty()) {
            Log.d(tag, "S3.5 no .colpkg/.apkg found in MediaStore.Downloads")
            return Result.success(0)
        }

        Log.d(tag, "S3.5 found ${backupUris.size} backup(s) in Downloads: ${backupUris.map { it.second }}")
        // Only the newest backup is opened; any others are only logged.
        val (backupUri, backupName) = backupUris.first()

        // Count files before recovery
        val beforeRecovery = target.listFiles()?.size ?: 0

        // An unopenable stream or a recoverer failure becomes a failed Result here rather than an
        // exception.
        return runCatching {
            // Open the content URI and pass to AnkiBackupRecoverer
            val stream =
                context.contentResolver.openInputStream(backupUri)
                    ?: error("Could not open stream for $backupName")

            val recoverer = AnkiBackupRecoverer(context)
            recoverer.recoverMediaFromStream(
                inputStream = stream,
                targetDir = target,
                onProgress = onProgress,
            ).getOrThrow()

            val afterRecovery = target.listFiles()?.size ?: 0
            val recovered = afterRecovery - beforeRecovery
            Log.d(tag, "S3.5 recovered $recovered files from $backupName")
            recovered
        }
    }

    /**
     * Strategy S4: find the most recently modified .colpkg/.apkg backup in
     * well-known directories and attempt recovery via AnkiBackupRecoverer.
     * The result is the number of files added to the target directory.
     */
    @Suppress("CognitiveComplexMethod", "NestedBlockDepth", "LoopWithTooManyJumpStatements")
    suspend fun tryBackupScan(
        target: File = getMirrorDir(),
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): Result<Int> {
        // With no backup found this reports success with zero, not failure, so runCascade does not
        // record S4.
        val backupFile = findAnkiBackupFile()
        if (backupFile == null) {
            return Result.success(0)
        }

        Log.d(tag, "S4 found backup: ${backupFile.name}")
        val beforeRecovery = target.listFiles()?.size ?: 0

        // map turns a successful recovery into the change in directory entry count; a failed
        // recovery passes through unchanged.
        return AnkiBackupRecoverer(context).recoverMediaFromBackup(
            backupFile,
            target,
            onProgress,
        ).map { _ -> (target.listFiles()?.size ?: 0) - beforeRecovery }
    }

    /**
     * Searches well-known directories for the most recently modified
     * `.apkg`/`.colpkg` file.
     */
    private fun findAnkiBackupFile(): File? {
        // distinct drops the literal roots when the external storage path already equals one of
        // them, so no directory is scanned twice.
        val candidateRoots =
            listOf(
                Environment.getExternalStorageDirectory().absolutePath,
                "/storage/emulated/0",
                "/sdcard",
            ).distinct()

        // Five subdirectories per root; only those that are readable directories survive the
        // filter.
        val backupDirs =
            buildList {
                for (root in candidateRoots) {
                    add(File("$root/AnkiDroid/backup"))
                    add(File("$root/Documents/AnkiDroid/backup"))
                    add(File("$root/Download/AnkiDroid/backup"))
                    add(File("$root/Download"))
                    add(File("$root/Downloads"))
                }
            }.filter { it.isDirectory && it.canRead() }

        // The newest file is picked across all directories by last-modified time. The extension
        // test is case-sensitive, so a name ending in .APKG is not a candidate.
        return backupDirs
            .flatMap { dir ->
                dir.listFiles()?.filter { file ->
                    file.isFile &&
                        (file.name.endsWith(".apkg") || file.name.endsWith(".colpkg"))
                } ?: emptyList()
            }.maxByOrNull { file -> file.lastModified() }
    }

    /**
     * Both paths are canonicalised, which resolves .. segments and symbolic links, before the
     * prefix check. Example: sub/../a.png is accepted, ../x.png is rejected, and any exception
     * from resolution counts as outside.
     */
    private fun isInsideDir(dir: File, name: String): Boolean =
        runCatching {
            val base = dir.canonicalFile
            val resolved = File(base, name).canonicalFile
            resolved != base && resolved.toPath().startsWith(base.toPath())
        }.getOrDefault(false)

    /**
     * The linked set keeps the order in which names first appear and removes repeats across image
     * and sound references.
     */
    private fun extractLocalMediaFilenames(raw: String): Set<String> {
        val result = linkedSetOf<String>()

        // Only quoted src values match. Remote and inline data sources are skipped, and the query,
        // fragment and leading path are removed, so media/pic.png?v=2 becomes pic.png.
        Regex("<img\\b[^>]*\\bsrc\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>", RegexOption.IGNORE_CASE)
            .findAll(raw)
            .mapNotNull { it.groupValues.getOrNull(1) }
            .filter { src ->
                src.isNotBlank() &&
                    !src.startsWith("http://", ignoreCase = true) &&
                    !src.startsWith("https://", ignoreCase = true) &&
                    !src.startsWith("data:", ignoreCase = true)
            }
            .mapNotNull { src ->
                src.substringBefore('?').substringBefore('#').substringAfterLast('/').takeIf { it.isNotBlank() }
            }
            .forEach(result::add)

        // Sound tags keep their trimmed inner text as written, so [sound: clip.mp3 ] becomes
        // clip.mp3; path parts are not stripped here.
        Regex("\\[sound:([^\\]]+)]", RegexOption.IGNORE_CASE)
            .findAll(raw)
            .mapNotNull { it.groupValues.getOrNull(1)?.trim() }
            .filter { it.isNotBlank() }
            .forEach(result::add)

        return result
    }
}
