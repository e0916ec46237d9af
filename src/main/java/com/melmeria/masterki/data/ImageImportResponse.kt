/*
 * Backend reply to an image import, carrying the resulting image URL.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImageImportResponse(val imageUrl: String)
