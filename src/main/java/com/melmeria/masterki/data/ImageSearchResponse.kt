/*
 * One page of image search hits, plus a nextCursor that may be null.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImageSearchResponse(
    val items: List<ImageSearchItem>,
    val nextCursor: Map<String, String>? = null,
)
