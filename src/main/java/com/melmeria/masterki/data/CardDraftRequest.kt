/*
 * JSON request body shared by the single- and multi-card draft endpoints.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CardDraftRequest(
    val text: String,
    val customInstruction: String? = null,
)
