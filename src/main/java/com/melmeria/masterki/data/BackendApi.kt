/*
 * Declares the backend's HTTP calls as a Retrofit interface: each method POSTs its request object
 * as the JSON body to a path resolved against the Retrofit base URL, then suspends until the reply
 * is parsed. A non-2xx status makes the call throw rather than return.
 */
package com.melmeria.masterki.data

import retrofit2.http.Body
import retrofit2.http.POST

interface BackendApi {
    @POST("api/card-draft")
    suspend fun draftCard(@Body body: CardDraftRequest): CardDraftResponse

    @POST("api/image-search-v3")
    suspend fun searchImages(@Body body: ImageSearchRequest): ImageSearchResponse

    @POST("api/image-import")
    suspend fun importImage(@Body body: ImageImportRequest): ImageImportResponse

    @POST("api/tts-es")
    suspend fun generateTts(@Body body: TtsRequest): TtsResponse

    @POST("api/image-upload")
    suspend fun uploadImage(@Body body: ImageUploadRequest): ImageUploadResponse

    @POST("api/image-generate")
    suspend fun generateImage(@Body body: ImageGenerateRequest): ImageGenerateResponse

    @POST("api/mnemonic")
    suspend fun generateMnemonic(@Body body: MnemonicRequest): MnemonicResponse

    /**
     * Sends the same CardDraftRequest as draftCard, but the reply is a MultiCardDraftResponse
     * instead of one draft.
     */
    @POST("api/multi-card-draft")
    suspend fun multiCardDraft(@Body body: CardDraftRequest): MultiCardDraftResponse
}
