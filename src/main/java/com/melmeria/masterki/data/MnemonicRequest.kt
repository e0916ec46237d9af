/*
 * Moshi-serialized body sending card front, back and an optional technique.
 */
package com.melmeria.masterki.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MnemonicRequest(val front: String, val back: String, val technique: String? = null)
