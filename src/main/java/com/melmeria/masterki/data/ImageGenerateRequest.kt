/*
 * JSON request body carrying the text prompt for backend image generation.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImageGenerateRequest(val prompt: String)
