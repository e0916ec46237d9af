/*
 * Chooses which single action control sits in the review panel: a disabled Loading button, a
 * disabled Submitting button, a Show answer button, or the grading buttons. The choice rests on
 * two flags in the composer UI state and on whether the session's answer is visible. The two
 * callbacks are handed straight to the controls that can fire them.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReviewSessionContent(
    state: ComposerViewModel.ComposerUiState,
    session: ReviewSessionState,
    onShowAnswer: () -> Unit,
    onAnswerReviewCard: (Int) -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters, because the first true condition wins. For example, with the
        // answer visible and a submission in flight, the disabled Submitting button replaces the
        // grade buttons, so no further grade can be pressed until the flag clears.
        when {
            // A disabled full-width button with an empty onClick shows progress in the same place
            // and shape as the live controls.
            state.isLoadingReviewCard -> Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
            ) {
                ReviewProgressLabel(label = "Loading")
            }

            state.isSubmittingReviewAnswer -> Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
            ) {
                ReviewProgressLabel(label = "Submitting")
            }

            // This branch holds while the answer is hidden. Otherwise ReviewAnswerButtons gets the
            // session's button count and next review times, and reports the chosen Int to
            // onAnswerReviewCard.
            !session.isAnswerVisible -> Button(
                onClick = onShowAnswer,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Show answer")
            }

            else -> ReviewAnswerButtons(
                buttonCount = session.buttonCount,
                nextReviewTimes = session.nextReviewTimes,
                onAnswerReviewCard = onAnswerReviewCard,
                isEnabled = !state.isLoadingReviewCard,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
