/*
 * Orders DeckOption values by name, ignoring case, by comparing lowercased copies.
 */
package com.melmeria.masterki.anki

class DeckOptionNameOrder : Comparator<DeckOption> {
    override fun compare(
        a: DeckOption,
        b: DeckOption
    ): Int = a.name.lowercase().compareTo(b.name.lowercase())
}
