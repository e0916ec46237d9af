package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Content of a disabled review button while work is pending: a spinner and the label. */
@Composable
internal fun ReviewProgressLabel(label: String) {
    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    Spacer(Modifier.width(8.dp))
    Text(label)
}

/** Anki's ease names for 2, 3 and 4 answer buttons. */
private fun reviewEaseNames(buttonCount: Int): List<String> =
    when (buttonCount) {
        2 -> listOf("Again", "Good")
        3 -> listOf("Again", "Good", "Easy")
        else -> listOf("Again", "Hard", "Good", "Easy")
    }

/**
 * One button per answer, in order; button i answers with ease i + 1 and shows nextReviewTimes[i]
 * under its name when there is one.
 */
@Composable
internal fun ReviewAnswerButtons(
    buttonCount: Int,
    nextReviewTimes: List<String>,
    onAnswerReviewCard: (Int) -> Unit,
    isEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val names = reviewEaseNames(buttonCount)
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(buttonCount) { index ->
            Button(
                onClick = { onAnswerReviewCard(index + 1) },
                enabled = isEnabled,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(names.getOrElse(index) { "${index + 1}" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    nextReviewTimes.getOrNull(index)?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                    }
                }
            }
        }
    }
}
