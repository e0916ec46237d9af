/*
 * Immutable value holding one card's deck and note ids, its question and answer as plain text and
 * HTML, and media file names.
 */
package com.melmeria.masterki.ui

/**
 * cardStartedAtMillis takes the clock time at construction, and copy() keeps that earlier time
 * unless a new one is passed.
 */
data class ReviewSessionState(
    val deckId: Long,
    val deckName: String,
    val noteId: Long,
    val cardOrd: Int,
    val question: String,
    val answer: String,
    val questionHtml: String,
    val answerHtml: String,
    val mediaFiles: List<String>,
    val buttonCount: Int,
    val nextReviewTimes: List<String>,
    val isAnswerVisible: Boolean = false,
    val cardStartedAtMillis: Long = System.currentTimeMillis(),
    val mediaAccessNonce: Int = 0,
)
