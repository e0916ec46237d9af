/*
 * Orders ReviewDeckOption values by name, ignoring case, by comparing lowercased copies.
 */
package com.melmeria.masterki.anki

class ReviewDeckOptionNameOrder : Comparator<ReviewDeckOption> {
    override fun compare(
        a: ReviewDeckOption,
        b: ReviewDeckOption
    ): Int = a.name.lowercase().compareTo(b.name.lowercase())
}
