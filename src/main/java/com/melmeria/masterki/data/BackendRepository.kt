/*
 * Wraps a Retrofit/Moshi JSON backend as a BackendDataSource and returns each call as a Result
 * built on Dispatchers.IO. Request text is trimmed, and blank optional fields become null before
 * they are sent. Two Retrofit services share one Moshi instance and base URL. Image search uses a
 * copy of the client with shorter timeouts, and every other call uses the client as given. After
 * an AI image is generated, its URL is polled with HEAD or a one-byte GET before it is returned,
 * and exceptions are turned into short user-facing messages.
 */
package com.melmeria.masterki.data

import android.util.Base64
import com.melmeria.masterki.BuildConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Every constructor parameter has a default. The probe attempts and delay only drive
 * waitForImageToBecomeReachable, and imageSearchTimeoutMs only applies to imageSearchApi.
 */
class BackendRepository(
    private val baseUrl: String = BuildConfig.BACKEND_BASE_URL,
    private val client: OkHttpClient = defaultHttpClient(),
    private val imageReadinessProbeAttempts: Int = DEFAULT_IMAGE_READINESS_PROBE_ATTEMPTS,
    private val imageReadinessProbeDelayMs: Long = DEFAULT_IMAGE_READINESS_PROBE_DELAY_MS,
    private val imageSearchTimeoutMs: Long = DEFAULT_IMAGE_SEARCH_TIMEOUT_MS
) : BackendDataSource {
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Uses the injected client unchanged, so with the default client a call may run up to its
     * 150-second call timeout.
     */
    private val api: BackendApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(BackendApi::class.java)

    // Image search runs on a client with its own, shorter timeouts.
    private val imageSearchApi: BackendApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(
            client.newBuilder()
                .readTimeout(imageSearchTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(imageSearchTimeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(imageSearchTimeoutMs, TimeUnit.MILLISECONDS)
                .build()
        )
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(BackendApi::class.java)

    /**
     * Only the instruction is nulled when blank; the trimmed text is sent even if it is empty.
     */
    override suspend fun draftCard(text: String, customInstruction: String?): Result<CardDraftResponse> {
        return callApi {
            api.draftCard(
                CardDraftRequest(
                    text = text.trim(),
                    customInstruction = customInstruction.normalizedInstruction()
                )
            )
        }
    }

    /**
     * Unwraps the response and returns only its cards list.
     */
    override suspend fun draftMultiCards(text: String, customInstruction: String?): Result<List<CardDraftResponse>> {
        return callApi {
            api.multiCardDraft(
                CardDraftRequest(
                    text = text.trim(),
                    customInstruction = customInstruction.normalizedInstruction()
                )
            ).cards
        }
    }

    /**
     * The technique gets the same trim-then-null-if-blank treatment as normalizedInstruction,
     * written inline.
     */
    override suspend fun generateMnemonic(front: String, back: String, technique: String?): Result<String> {
        return callApi {
            api.generateMnemonic(
                MnemonicRequest(
                    front = front.trim(),
                    back = back.trim(),
                    technique = technique?.trim()?.takeIf { it.isNotBlank() }
                )
            ).mnemonic
        }
    }

    override suspend fun generateTts(text: String): Result<String> {
        return callApi {
            api.generateTts(TtsRequest(text = text.trim())).audioUrl
        }
    }

    override suspend fun generateAiImage(prompt: String): Result<String> {
        return callApi {
            val imageUrl = api.generateImage(ImageGenerateRequest(prompt = prompt.trim())).imageUrl
            // Runs inside callApi, so probing counts as part of the call. Probing never throws, so
            // the URL is returned even if it never answered. With the defaults that means up to 6
            // probes and 5 waits of 250 ms, which is 1250 ms of delay plus request time.
            waitForImageToBecomeReachable(imageUrl)
            imageUrl
        }
    }

    /**
     * Limit and cursor are passed through unchecked; a null cursor is sent as given.
     */
    override suspend fun searchImages(query: String, limit: Int, cursor: Map<String, String>?): Result<ImageSearchResponse> {
        return callImageSearchApi {
            imageSearchApi.searchImages(
                ImageSearchRequest(
                    query = query.trim(),
                    limit = limit,
                    cursor = cursor
                )
            )
        }
    }

    override suspend fun importImage(sourceUrl: String): Result<String> {
        return callApi {
            // Unlike the other inputs, sourceUrl is sent without trimming.
            api.importImage(ImageImportRequest(sourceUrl = sourceUrl)).imageUrl
        }
    }

    override suspend fun uploadImage(bytes: ByteArray, mimeType: String): Result<String> {
        return callApi {
            // NO_WRAP keeps the Base64 on one line so the data URL has no line breaks. For
            // example, mimeType "image/jpeg" yields "data:image/jpeg;base64,...".
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            val dataUrl = "data:$mimeType;base64,$base64"
            api.uploadImage(ImageUploadRequest(imageDataUrl = dataUrl)).imageUrl
        }
    }

    override suspend fun uploadPng(bytes: ByteArray): Result<String> {
        return uploadImage(bytes, "image/png")
    }

    /**
     * An HttpException keeps only its status code in the message. An IOException reports the host
     * parsed from baseUrl, or the raw baseUrl if it does not parse. Any other exception is
     * returned as it is.
     */
    private suspend fun <T> callApi(block: suspend () -> T): Result<T> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(block())
            } catch (e: HttpException) {
                Result.failure(RuntimeException("Backend error (${e.code()})"))
            } catch (e: IOException) {
                val host = baseUrl.toHttpUrlOrNull()?.host ?: baseUrl
                Result.failure(
                    RuntimeException(
                        "Cannot reach backend at $host. Check connectivity and that the backend service is online."
                    )
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Catch order matters here. SocketTimeoutException extends InterruptedIOException, which
     * extends IOException, so both timeout cases must be caught before IOException or they would
     * be reported as an unreachable backend.
     */
    private suspend fun <T> callImageSearchApi(block: suspend () -> T): Result<T> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(block())
            } catch (e: HttpException) {
                Result.failure(RuntimeException("Backend error (${e.code()})"))
            } catch (e: SocketTimeoutException) {
                Result.failure(RuntimeException("Image search took too long. Please try again."))
            } catch (e: InterruptedIOException) {
                Result.failure(RuntimeException("Image search took too long. Please try again."))
            } catch (e: IOException) {
                val host = baseUrl.toHttpUrlOrNull()?.host ?: baseUrl
                Result.failure(
                    RuntimeException(
                        "Cannot reach backend at $host. Check connectivity and that the backend service is online."
                    )
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    // Polls the image URL until it responds or the attempts run out; never fails.
    private suspend fun waitForImageToBecomeReachable(url: String) {
        // Zero or negative attempts still probe once.
        val attempts = imageReadinessProbeAttempts.coerceAtLeast(1)
        for (attempt in 0 until attempts) {
            if (isImageReachable(url)) {
                return
            }
            // Skips the delay after the last attempt, so N attempts wait at most N-1 times.
            if (attempt < attempts - 1 && imageReadinessProbeDelayMs > 0L) {
                delay(imageReadinessProbeDelayMs)
            }
        }
    }

    /**
     * Makes blocking execute() calls on the main client, so it relies on running inside callApi's
     * IO context. Any exception, including a malformed URL rejected by the request builder, counts
     * as unreachable.
     */
    private fun isImageReachable(url: String): Boolean {
        return try {
            val headRequest = Request.Builder()
                .url(url)
                .head()
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build()
            client.newCall(headRequest).execute().use { response ->
                if (response.isSuccessful) {
                    return true
                }
                // Only 405 and 501, which mean HEAD is not allowed or not implemented, fall
                // through to the GET fallback; every other non-2xx code means not ready.
                if (response.code != 405 && response.code != 501) {
                    return false
                }
            }
            // HEAD not supported by the server: fall back to a one-byte ranged GET.
            val rangeGet = Request.Builder()
                .url(url)
                .get()
                .header("Range", "bytes=0-0")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build()
            // The ranged GET counts as reachable on any 2xx response, including 206 Partial
            // Content.
            client.newCall(rangeGet).execute().use { response ->
                response.isSuccessful || response.code == 206
            }
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val DEFAULT_IMAGE_READINESS_PROBE_ATTEMPTS = 6
        private const val DEFAULT_IMAGE_READINESS_PROBE_DELAY_MS = 250L
        private const val DEFAULT_IMAGE_SEARCH_TIMEOUT_MS = 15000L

        /**
         * Turns null or whitespace-only input into null and otherwise trims it; "  " becomes null
         * and " a " becomes "a".
         */
        private fun String?.normalizedInstruction(): String? {
            return this?.trim()?.takeIf { it.isNotBlank() }
        }

        private fun defaultHttpClient(): OkHttpClient {
            val logging = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }

            // The forced "Connection: close" header and a pool that keeps zero idle connections
            // make every request open a fresh connection. BASIC logging records only request and
            // response lines. The call timeout of 150 seconds caps the whole call, including
            // connect, write and read.
            return OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                        .header("Connection", "close")
                        .header("X-MasterKi-Platform", "android")
                        .build()
                    chain.proceed(request)
                }
                .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .callTimeout(150, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
