/*
 * Mirrors media files from the AnkiWeb sync service into a directory under the app's files dir.
 * syncMedia runs on the IO dispatcher. It trades the username and password for a host key, then
 * pages through msync/mediaChanges to collect every file name that has a checksum. It then
 * downloads, in batches through msync/downloadFiles, the files that are absent or empty locally.
 * Every request goes through postSyncBytes, which sends the host key, client string and this
 * instance's session key in the anki-sync header. Errors escaping these steps become a failed
 * Result, while a failed batch is only logged.
 */
package com.melmeria.masterki.anki

import android.content.Context
import android.util.Log

import com.github.luben.zstd.Zstd
import com.github.luben.zstd.ZstdInputStream
import com.melmeria.masterki.BuildConfig

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

import kotlin.io.readBytes
import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads Anki media files (audio, images) from AnkiWeb.
 *
 * Every sync request body is zstd-compressed and the anki-sync header
 * carries a random session key "s".
 */
class AnkiWebSyncService(private val context: Context) {

    private val tag = "AnkiWebSyncService"

    // Random session key generated once per service instance.
    private val sessionKey: String = UUID.randomUUID().toString().replace("-", "").take(8)

    /**
     * One client serves every request of this instance; reads may wait up to 300 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Evaluated on each access, so mkdirs runs every time and recreates the directory if it was
     * removed; its return value is ignored.
     */
    private val targetDir: File
        get() = File(context.filesDir, ANKI_MEDIA_MIRROR_DIR).also { it.mkdirs() }

    /**
     * total is the count of files missing before downloading; downloaded is the count of files in
     * batches that were attempted.
     */
    data class SyncResult(val downloaded: Int, val total: Int)

    /**
     * Sync media files from AnkiWeb.
     * @param onProgress callback(downloaded, total) — may be called from a background thread.
     */
    suspend fun syncMedia(
        username: String,
        password: String,
        onProgress: (downloaded: Int, total: Int) -> Unit,
    ): Result<SyncResult> = withContext(Dispatchers.IO) {
        /**
         * Any exception from authentication or downloading, including the credential error raised
         * in postSyncBytes, becomes Result.failure here.
         */
        runCatching {
            Log.d(tag, "syncMedia: authenticating as $username")
            val hkey = authenticate(username, password)
            Log.d(tag, "syncMedia: authenticated, starting media sync")
            downloadMissingMedia(hkey, onProgress)
        }
    }

    /**
     * An empty host key is sent because none exists yet; getString throws if the response has no
     * "key" field, which fails the whole sync.
     */
    private fun authenticate(username: String, password: String): String {
        val resp = postSync(
            path = "sync/hostKey",
            hkey = "",
            jsonBody = JSONObject().put("u", username).put("p", password).toString(),
        )
        // The response carries the host key, so only its length is logged.
        Log.d(tag, "authenticate response: ${resp.length} chars")
        return JSONObject(resp).getString("key")
    }

    private fun downloadMissingMedia(
        hkey: String,
        onProgress: (Int, Int) -> Unit,
    ): SyncResult {
        val begin = JSONObject().put("v", CLIENT_VER).toString()
        // The begin response is only logged; nothing from it is used later.
        val beginResp = postSync(path = "msync/begin", hkey = hkey, jsonBody = begin)
        Log.d(tag, "msync/begin: ${beginResp.take(200)}")

        val serverFiles = mutableListOf<String>()
        // Starts at 0 for the first page, and each entry raises it to the highest usn seen, so the
        // next request continues after that point.
        var lastUsn = 0
        // Paging goes on only while a page is full: 1000 entries fetch another page, while 999
        // stop the loop.
        do {
            val mcResp = postSync(
                path = "msync/mediaChanges",
                hkey = hkey,
                jsonBody = JSONObject().put("lastUsn", lastUsn).toString(),
            )
            // A response without a data array, or with an empty one, ends paging early.
            val data = JSONObject(mcResp).optJSONArray("data") ?: break
            if (data.length() == 0) break
            for (i in 0 until data.length()) {
                val entry = data.getJSONArray(i)
                val fname = entry.getString(0)
                val usn = entry.getInt(1)
                val sum = entry.optString(2, "")
                if (sum.isNotBlank()) serverFiles.add(fname) // entries without a checksum are skipped
                if (usn > lastUsn) lastUsn = usn
            }
            Log.d(tag, "mediaChanges: ${data.length()} entries, lastUsn=$lastUsn, total=${serverFiles.size}")
        } while (data.length() >= CHANGES_PAGE_SIZE)

        Log.d(tag, "Server has ${serverFiles.size} media files total")

        // Names for which mediaFile returns null, because they resolve outside the mirror
        // directory, are dropped rather than downloaded.
        val missing = serverFiles.filter { fname ->
            val f = mediaFile(fname) ?: return@filter false
            !f.exists() || f.length() == 0L
        }
        Log.d(tag, "${missing.size} files missing locally, downloading…")
        // Reports the total before the first batch, so the caller knows the total before any
        // download finishes.
        onProgress(0, missing.size)

        var downloaded = 0
        // With 60 missing files and batches of 25, three requests are sent (25, 25 and 10 files),
        // and progress reports 25, 50 and 60.
        for (batch in missing.chunked(DOWNLOAD_BATCH_SIZE)) {
            // A failing batch is logged and the loop moves on; the count still advances by the
            // batch size.
            runCatching { downloadBatch(hkey, batch) }
                .onFailure { Log.w(tag, "Batch failed: ${it.message}") }
            downloaded += batch.size
            onProgress(downloaded, missing.size)
        }

        // Reports the downloaded count to the server; any failure of this call is discarded.
        runCatching {
            postSync("msync/mediaSanity", hkey, JSONObject().put("local", downloaded).toString())
        }

        return SyncResult(downloaded = downloaded, total = missing.size)
    }

    private fun downloadBatch(hkey: String, filenames: List<String>) {
        // The response is a zstd-compressed zip archive.
        val resp = postSyncBytes(
            path = "msync/downloadFiles",
            hkey = hkey,
            jsonBody = JSONObject().put("files", JSONArray(filenames)).toString(),
            decompress = false, // decompressed below
        )

        val zipData = zstdDecompress(resp)
        val entryMap = mutableMapOf<String, ByteArray>()
        // Each non-directory zip entry is read fully into memory under its entry name.
        ZipInputStream(ByteArrayInputStream(zipData)).use { zin ->
            generateSequence { zin.nextEntry }.forEach { entry ->
                if (!entry.isDirectory) entryMap[entry.name] = zin.readBytes()
                zin.closeEntry()
            }
        }

        // The _meta entry maps zip entry names to real file names; if it is absent, the batch
        // writes nothing.
        val meta = JSONObject(entryMap["_meta"]?.toString(Charsets.UTF_8) ?: return)
        for (key in meta.keys()) {
            val filename = meta.getString(key)
            val bytes = entryMap[key] ?: continue
            val dest = mediaFile(filename) ?: continue
            // Existing non-empty files are left as they are, so a file already on disk is never
            // overwritten.
            if (!dest.exists() || dest.length() == 0L) {
                FileOutputStream(dest).use { it.write(bytes) }
            }
        }
    }

    /**
     * Resolves the name against the mirror directory after canonicalisation. For example, "a.mp3"
     * maps inside it, while "../x" resolves to the parent directory and yields null.
     */
    private fun mediaFile(name: String): File? {
        val base = targetDir.canonicalFile
        val f = File(base, name).canonicalFile
        // The inequality rejects names like "." that resolve to the directory itself.
        // Path.startsWith compares whole components, so a sibling directory whose name merely
        // begins with the same text does not match.
        return if (f != base && f.toPath().startsWith(base.toPath())) f else null
    }

    // ── HTTP helpers ──────────────────────────────────────────────────────

    private fun postSync(path: String, hkey: String, jsonBody: String): String =
        String(postSyncBytes(path, hkey, jsonBody, decompress = true), Charsets.UTF_8)

    /**
     * POST a zstd-compressed JSON request to an AnkiWeb sync endpoint.
     * @param decompress true  = response is zstd-compressed bytes (decompress before return)
     *                   false = response bytes are returned as received
     */
    private fun postSyncBytes(
        path: String,
        hkey: String,
        jsonBody: String,
        decompress: Boolean,
    ): ByteArray {
        // Request body is always zstd-compressed.
        val compressed = zstdCompress(jsonBody.toByteArray(Charsets.UTF_8))

        val req = Request.Builder()
            .url("$SYNC_BASE/$path")
            .post(compressed.toRequestBody("application/octet-stream".toMediaType()))
            .header("anki-sync", buildSyncHeader(hkey))
            .build()

        // use closes the response, so its body is read inside the block.
        return http.newCall(req).execute().use { resp ->
            val body = resp.body?.bytes() ?: throw RuntimeException("$path: empty response")
            Log.d(tag, "$path HTTP ${resp.code} responseLen=${body.size}")
            if (!resp.isSuccessful) {
                when (resp.code) {
                    // A 401 or 403 from any endpoint surfaces as the credentials message.
                    403, 401 -> throw IllegalArgumentException("Invalid AnkiWeb username or password.")
                    else -> throw RuntimeException("$path failed: HTTP ${resp.code}")
                }
            }
            if (decompress) zstdDecompress(body) else body
        }
    }

    private fun buildSyncHeader(hkey: String): String {
        // Double quotes are escaped so the key stays inside its JSON string in the hand-built
        // header.
        val safeHkey = hkey.replace("\"", "\\\"")
        return """{"v":11,"k":"$safeHkey","c":"$CLIENT_VER","s":"$sessionKey"}"""
    }

    // ── Compression ───────────────────────────────────────────────────────

    private fun zstdCompress(data: ByteArray): ByteArray {
        // Compresses at zstd level 3.
        return Zstd.compress(data, 3)
    }

    private fun zstdDecompress(data: ByteArray): ByteArray {
        // A size of zero or less means the frame header gives no usable size, so the stream
        // decoder reads until the data runs out.
        val size = Zstd.decompressedSize(data)
        return if (size > 0) {
            Zstd.decompress(data, size.toInt())
        } else {
            ZstdInputStream(ByteArrayInputStream(data))
                .use { it.readBytes() }
        }
    }

    companion object {
        /**
         * A getter, so BuildConfig is read on every access.
         */
        private val SYNC_BASE get() = BuildConfig.ANKIWEB_SYNC_BASE_URL
        // Client info sent in the anki-sync header and the msync/begin body.
        private const val CLIENT_VER = "masterki,1.0,android"
        /**
         * A page shorter than this ends paging.
         */
        private const val CHANGES_PAGE_SIZE = 1000
        /**
         * The number of files requested per downloadFiles call.
         */
        private const val DOWNLOAD_BATCH_SIZE = 25
    }
}
