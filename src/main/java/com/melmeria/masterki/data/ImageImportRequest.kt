/*
 * JSON request body naming the source URL of an image to import.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImageImportRequest(val sourceUrl: String)
