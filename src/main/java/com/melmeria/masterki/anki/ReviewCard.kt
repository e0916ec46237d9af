/*
 * Holds one reviewable card's text, buttons and media; the HTML fields default to the plain
 * strings.
 */
package com.melmeria.masterki.anki

data class ReviewCard(
    val noteId: Long,
    val cardOrd: Int,
    val question: String,
    val answer: String,
    val buttonCount: Int,
    val nextReviewTimes: List<String>,
    val mediaFiles: List<String> = emptyList(),
    val questionHtml: String = question,
    val answerHtml: String = answer,
)
