/*
 * Pairs a deck's id and name with its new, learning and review counts.
 */
package com.melmeria.masterki.anki

data class ReviewDeckOption(
    val id: Long,
    val name: String,
    val newCount: Int,
    val learningCount: Int,
    val reviewCount: Int,
)
