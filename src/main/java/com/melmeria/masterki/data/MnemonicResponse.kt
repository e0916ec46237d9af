/*
 * Moshi parses the single mnemonic string returned for one card.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MnemonicResponse(val mnemonic: String)
