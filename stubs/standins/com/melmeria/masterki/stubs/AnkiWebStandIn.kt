// Stand-in for AnkiWeb's sync server (sync.ankiweb.net), which can't be reached from here: an
// HTTP server on loopback for exactly the media-sync calls AnkiWebSyncService makes, with
// zstd-compressed bodies. It holds one account and its media files.
package com.melmeria.masterki.stubs

import com.github.luben.zstd.Zstd
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class AnkiWebStandIn(
    private val username: String,
    private val password: String,
    /** Media files by name; each gets a usn in this order. */
    private val media: Map<String, ByteArray>,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val hostKey = UUID.randomUUID().toString()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // No executor is set, so the JDK server runs every exchange on its single dispatcher
        // thread and answers requests one at a time, unlike AnkiWeb.
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val request = exchange.requestBody.readBytes()
        val body = JSONObject(String(Zstd.decompress(request, Zstd.decompressedSize(request).toInt()), Charsets.UTF_8))
        val key = JSONObject(exchange.requestHeaders.getFirst("anki-sync") ?: "{}").optString("k")
        val path = exchange.requestURI.path.removePrefix("/")
        if (path != "sync/hostKey" && key != hostKey) return exchange.reply(403, "{}".toByteArray())
        val names = media.keys.toList()
        val answer: ByteArray = when (path) {
            "sync/hostKey" ->
                if (body.optString("u") == username && body.optString("p") == password) {
                    JSONObject().put("key", hostKey).toString().toByteArray()
                } else {
                    return exchange.reply(403, "{}".toByteArray())
                }
            "msync/begin" -> JSONObject().put("data", JSONObject().put("usn", names.size)).toString().toByteArray()
            "msync/mediaChanges" -> {
                val after = body.optInt("lastUsn")
                val changes = names.withIndex().filter { it.index + 1 > after }.take(PAGE).map { (index, name) ->
                    JSONArray().put(name).put(index + 1).put(sha1(media.getValue(name)))
                }
                JSONObject().put("data", JSONArray(changes)).toString().toByteArray()
            }
            "msync/downloadFiles" -> {
                val wanted = body.getJSONArray("files").let { files -> List(files.length()) { files.getString(it) } }
                val zip = ByteArrayOutputStream()
                ZipOutputStream(zip).use { out ->
                    val meta = JSONObject()
                    wanted.filter { it in media }.forEachIndexed { index, name ->
                        meta.put(index.toString(), name)
                        out.putNextEntry(ZipEntry(index.toString()))
                        out.write(media.getValue(name))
                    }
                    out.putNextEntry(ZipEntry("_meta"))
                    out.write(meta.toString().toByteArray())
                }
                zip.toByteArray()
            }
            "msync/mediaSanity" -> JSONObject().put("data", "OK").toString().toByteArray()
            else -> return exchange.reply(404, "{}".toByteArray())
        }
        exchange.reply(200, Zstd.compress(answer, 3))
    }

    private fun HttpExchange.reply(status: Int, bytes: ByteArray) {
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val PAGE = 1000
    }
}
