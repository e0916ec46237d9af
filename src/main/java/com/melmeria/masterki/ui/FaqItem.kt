/*
 * Lays out one question-and-answer pair in a column with 4 dp spacing: the question in semi-bold
 * text, then either the plain answer or the caller's content.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One FAQ entry. When answerContent is given it replaces the plain answer text; its pieces flow
 * one after another and wrap to the next line when they do not fit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FaqItem(
    question: String,
    answer: String,
    answerContent: (@Composable () -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = question, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
        if (answerContent == null) {
            Text(
                text = answer,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // Each composable that answerContent emits becomes its own FlowRow child, so several
            // text pieces or buttons can sit inline. The answer string is not shown in this case.
            FlowRow {
                answerContent()
            }
        }
    }
}
