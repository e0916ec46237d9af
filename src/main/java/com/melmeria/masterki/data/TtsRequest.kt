/*
 * Moshi JSON body with one field, text, through a generated adapter.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TtsRequest(val text: String)
