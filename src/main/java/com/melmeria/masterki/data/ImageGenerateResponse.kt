/*
 * Backend reply to image generation, carrying the resulting image URL.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImageGenerateResponse(val imageUrl: String)
