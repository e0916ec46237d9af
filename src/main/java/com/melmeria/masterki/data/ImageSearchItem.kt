/*
 * One image search hit, with its id, title, thumbnail URL and full-size URL.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImageSearchItem(
    val id: String,
    val thumbUrl: String,
    val fullUrl: String,
    val title: String,
)
