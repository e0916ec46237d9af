// Stand-in for MasterKi's AI backend (the server behind BackendRepository), which can't be reached
// from here: an HTTP server on loopback that answers each endpoint of data/BackendApi.kt. The
// language model, image generator and speech engine are not rebuilt: cards, memory aids, images
// and audio are plain ones computed from each request.
package com.melmeria.masterki.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val nextFile = AtomicInteger()
    /** Requests answered so far, as "path body". */
    val requests = mutableListOf<String>()
    /** When set, every API call answers this HTTP status. */
    @Volatile var failWithStatus: Int? = null

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/masterki-api/"

    init {
        server.createContext("/masterki-api/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/masterki-api/")
        if (path.startsWith("files/")) {
            val bytes = files[path.removePrefix("files/")]
            if (bytes == null) exchange.sendResponseHeaders(404, -1)
            else if (exchange.requestMethod == "HEAD") exchange.sendResponseHeaders(200, -1)
            else exchange.reply(200, bytes)
            return
        }
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
        synchronized(requests) { requests += "$path $body" }
        failWithStatus?.let { exchange.reply(it, "{}".toByteArray()); return }
        val answer = when (path) {
            "api/multi-card-draft" -> JSONObject().put("cards", JSONArray(drafts(body).map(::toJson)))
            "api/card-draft" -> toJson(drafts(body).first())
            "api/mnemonic" -> JSONObject().put("mnemonic", mnemonic(body))
            "api/image-search-v3" -> search(body)
            "api/image-import" -> JSONObject().put("imageUrl", store("png", URL(body.getString("sourceUrl")).readBytes()))
            "api/image-upload" -> {
                val dataUrl = body.getString("imageDataUrl")
                val extension = dataUrl.substringAfter("image/").substringBefore(';').replace("jpeg", "jpg")
                JSONObject().put("imageUrl", store(extension, Base64.getDecoder().decode(dataUrl.substringAfter("base64,"))))
            }
            "api/image-generate" -> JSONObject().put("imageUrl", store("png", png(body.getString("prompt").hashCode())))
            "api/tts-es" -> JSONObject().put("audioUrl", store("wav", wav(body.getString("text"))))
            else -> null
        }
        if (answer == null) exchange.reply(404, "{}".toByteArray()) else exchange.reply(200, answer.toString().toByteArray())
    }

    /** One card per line or sentence: "term - meaning" or "term: meaning" splits; else the first word asks for the rest. */
    private fun drafts(body: JSONObject): List<Triple<String, String, String>> {
        val instruction = body.optString("customInstruction").takeIf { body.has("customInstruction") && it.isNotBlank() }
        return body.getString("text").split('\n', '.').map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
            val parts = line.split(" - ", ": ", limit = 2)
            val (front, back) = if (parts.size == 2) parts[0] to parts[1] else line.substringBefore(' ') to line
            val finalBack = if (instruction == null) back else "$back ($instruction)"
            Triple(front.trim(), finalBack.trim(), "A picture of ${front.trim()}")
        }.ifEmpty { listOf(Triple("?", "?", "")) }
    }

    private fun toJson(draft: Triple<String, String, String>) =
        JSONObject().put("front", draft.first).put("back", draft.second).put("imagePrompt", draft.third)

    private fun mnemonic(body: JSONObject): String {
        val front = body.getString("front")
        val back = body.getString("back")
        return when (val technique = body.optString("technique").takeIf { body.has("technique") }) {
            null -> "$front sounds like $back."
            "visual" -> "Picture $front drawn as $back."
            else -> "${technique.replaceFirstChar { it.uppercase() }}: link $front to $back."
        }
    }

    private fun search(body: JSONObject): JSONObject {
        val query = body.getString("query")
        val offset = body.optJSONObject("cursor")?.optString("offset")?.toIntOrNull() ?: 0
        val end = minOf(offset + body.getInt("limit"), SEARCH_RESULTS)
        val items = (offset until end).map { n ->
            val url = store("png", png("$query$n".hashCode()))
            JSONObject().put("id", "$query-$n").put("thumbUrl", url).put("fullUrl", url).put("title", "$query $n")
        }
        val answer = JSONObject().put("items", JSONArray(items))
        if (end < SEARCH_RESULTS) answer.put("nextCursor", JSONObject().put("offset", end.toString()))
        return answer
    }

    private fun store(extension: String, bytes: ByteArray): String {
        val name = "f${nextFile.incrementAndGet()}.$extension"
        files[name] = bytes
        return "${baseUrl}files/$name"
    }

    private fun HttpExchange.reply(status: Int, bytes: ByteArray) {
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        const val SEARCH_RESULTS = 30

        /** A 16x16 PNG of one colour taken from [seed]. */
        fun png(seed: Int): ByteArray {
            fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
                val typed = type.toByteArray() + data
                out.write(int(data.size)); out.write(typed)
                out.write(int(CRC32().apply { update(typed) }.value.toInt()))
            }
            val rgb = byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte())
            val raw = ByteArrayOutputStream()
            DeflaterOutputStream(raw).use { z -> repeat(16) { z.write(0); repeat(16) { z.write(rgb) } } }
            return ByteArrayOutputStream().also { out ->
                out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
                chunk(out, "IHDR", int(16) + int(16) + byteArrayOf(8, 2, 0, 0, 0))
                chunk(out, "IDAT", raw.toByteArray())
                chunk(out, "IEND", ByteArray(0))
            }.toByteArray()
        }

        /** A mono 8 kHz WAV tone, 50 ms per character of [text]. */
        fun wav(text: String): ByteArray {
            val samples = ByteArray(400 * text.length.coerceIn(1, 100)) { i -> if ((i / 10) % 2 == 0) 96 else -96 }
            val header = "RIFF".toByteArray() + le(36 + samples.size) + "WAVEfmt ".toByteArray() + le(16) +
                byteArrayOf(1, 0, 1, 0) + le(8000) + le(8000) + byteArrayOf(1, 0, 8, 0) + "data".toByteArray() + le(samples.size)
            return header + samples.map { (it + 128).toByte() }
        }

        private fun int(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
        private fun le(v: Int) = int(v).reversedArray()
    }
}
