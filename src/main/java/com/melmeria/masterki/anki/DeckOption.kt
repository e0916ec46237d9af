/*
 * Pairs a deck's numeric id with its display name.
 */
package com.melmeria.masterki.anki

data class DeckOption(val id: Long, val name: String)
