/*
 * JSON request body for an image upload, holding the image as one string.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImageUploadRequest(
    val imageDataUrl: String,
)
