/*
 * Orders strings alphabetically, ignoring case, by comparing lowercased copies.
 */
package com.melmeria.masterki.anki

class DeckDueStatusNameOrder : Comparator<String> {
    override fun compare(
        a: String,
        b: String
    ): Int = a.lowercase().compareTo(b.lowercase())
}
