/*
 * Declares the app-side backend contract, where every call is suspending and reports failure
 * through Result rather than by throwing.
 */
package com.melmeria.masterki.data

interface BackendDataSource {
    suspend fun draftCard(text: String, customInstruction: String? = null): Result<CardDraftResponse>
    /**
     * The cursor has the same type as ImageSearchResponse.nextCursor, so one page's cursor can be
     * passed back to request the next page.
     */
    suspend fun searchImages(query: String, limit: Int, cursor: Map<String, String>?): Result<ImageSearchResponse>
    suspend fun importImage(sourceUrl: String): Result<String>
    suspend fun generateTts(text: String): Result<String>
    suspend fun uploadImage(bytes: ByteArray, mimeType: String): Result<String>
    suspend fun uploadPng(bytes: ByteArray): Result<String>
    suspend fun generateAiImage(prompt: String): Result<String>
    suspend fun generateMnemonic(front: String, back: String, technique: String? = null): Result<String>
    suspend fun draftMultiCards(text: String, customInstruction: String? = null): Result<List<CardDraftResponse>>
}
