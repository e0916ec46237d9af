/*
 * Pins the pure HTML helpers of the review screen: which queued card comes next, how the question
 * part is cut from a rendered answer, how the back's media become image tags with alt text, and
 * how markup becomes editable plain text.
 */
package com.melmeria.masterki.anki

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReviewHtmlRulesTest {
    @Test
    fun theNextQueuedCardSkipsTheOneJustAnswered() {
        // The card just answered is skipped; with no previous card the first of the queue is
        // taken, and an empty queue gives null.
        assertEquals(2L to 0, pickQueuedReviewCardKey(listOf(1L to 0, 2L to 0), 1L to 0))
        assertEquals(1L to 0, pickQueuedReviewCardKey(listOf(1L to 0, 2L to 0), null))
        assertNull(pickQueuedReviewCardKey(emptyList(), null))
    }

    @Test
    fun theAnswerIsTheRawBackWithItsMediaAfterTheAnswerRule() {
        assertEquals("the back", stripQuestionSectionFromRenderedAnswerHtml("front<hr id=answer>the back", "front", "front"))
        assertEquals("back", stripQuestionSectionFromRenderedAnswerHtml("front<hr>back", "front", "front"))
        assertEquals(
            """dog<br><img src="a.png" alt="Card image">""",
            buildReviewAnswerHtml("rendered", """dog<br><img src="media/a%2Epng">""", listOf("a.png")),
        )
        assertEquals("rendered", buildReviewAnswerHtml("rendered", ""))
    }

    @Test
    fun editableTextKeepsLinesAndDropsMarkupAndMedia() {
        assertEquals("one\ntwo & three", reviewHtmlToEditableText("", """one<br><img src="x.png">two &amp; three [sound:a.mp3]"""))
        assertEquals("plain", reviewHtmlToEditableText("plain", "<b>html</b>"))
        assertEquals(listOf("a b.png", "c.mp3"), extractLocalReviewImageFilenames("""<img src="a%20b.png"> [sound:c.mp3] <img src="https://x/y.png">"""))
    }
}
