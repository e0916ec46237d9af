/*
 * Checks that the pending review queue, preferred deck and deck recency stores keep their data
 * across fresh instances built on the same application, and that recency reorders decks.
 */
package com.melmeria.masterki.background

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melmeria.masterki.anki.ReviewDeckOption
import com.melmeria.masterki.data.CardDraftResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun pendingReviewQueueSurvivesANewStore() {
        val store = PendingReviewStore(app)
        store.save(PendingReviewSnapshot(listOf(PendingReviewCard("a", "b", mnemonicHistory = listOf("m"), mnemonicHistoryIndex = 0)), 0, 7L))
        // A draft's imagePrompt becomes the card's suggestedImagePrompt, and appended drafts go
        // after the cards already saved.
        store.appendDrafts(listOf(CardDraftResponse(front = "c", back = "d", imagePrompt = "a cat")))

        val reloaded = PendingReviewStore(app).snapshots.value
        assertEquals(listOf("a", "c"), reloaded.cards.map { it.front })
        assertEquals("a cat", reloaded.cards[1].suggestedImagePrompt)
        assertEquals(listOf("m"), reloaded.cards[0].mnemonicHistory)
        // The mnemonic history and the selected deck id 7 survive the reload, not just the fronts
        // and backs.
        assertEquals(7L, reloaded.selectedDeckId)
        store.clear()
        assertEquals(emptyList<PendingReviewCard>(), PendingReviewStore(app).snapshots.value.cards)
    }

    @Test
    fun preferredDeckIsRemembered() {
        assertNull(PreferredDeckStore(app).get())
        PreferredDeckStore(app).set(42L)
        assertEquals(42L, PreferredDeckStore(app).get())
    }

    @Test
    fun recentlyOpenedDecksComeFirst() {
        val decks = listOf(ReviewDeckOption(1, "b", 0, 0, 0), ReviewDeckOption(2, "A", 0, 0, 0), ReviewDeckOption(3, "c", 0, 0, 0))
        ReviewDeckRecencyStore(app).markOpened(3L)
        // Deck 3, just opened, comes first; the rest follow by name, A before b, giving 3, 2, 1.
        assertEquals(listOf(3L, 2L, 1L), ReviewDeckRecencyStore(app).sort(decks).map { it.id })
    }
}
