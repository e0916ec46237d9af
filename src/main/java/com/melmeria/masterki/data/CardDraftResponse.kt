/*
 * Backend draft reply holding front and back text plus an image prompt.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CardDraftResponse(
    val front: String,
    val back: String,
    val imagePrompt: String,
)
