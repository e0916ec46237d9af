/*
 * Puts the review action panel on an elevated surface above the navigation bar. It draws nothing
 * unless both a session and a card are present.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReviewSessionSurface(
    state: ComposerViewModel.ComposerUiState,
    session: ReviewSessionState?,
    card: CardState?,
    onShowAnswer: () -> Unit,
    onAnswerReviewCard: (Int) -> Unit,
) {
    // If either value is null, the function returns without emitting UI. A session with no card
    // therefore leaves the slot empty.
    if (session == null || card == null) return

    // navigationBarsPadding keeps the buttons clear of the system navigation bar, and 6 dp of
    // tonal and shadow elevation set the panel apart.
    Surface(
        modifier = Modifier.navigationBarsPadding(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        ReviewSessionContent(
            state = state,
            session = session,
            onShowAnswer = onShowAnswer,
            onAnswerReviewCard = onAnswerReviewCard,
        )
    }
}
