/*
 * Image search query with page size; the cursor is optional and defaults to null.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImageSearchRequest(
    val query: String,
    val limit: Int,
    val cursor: Map<String, String>? = null,
)
