/*
 * Moshi parses an object whose cards array holds several CardDraftResponse entries.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MultiCardDraftResponse(val cards: List<CardDraftResponse>)
