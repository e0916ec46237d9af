/*
 * Builds the scrollable body of an information dialog from values passed in by its caller: a fixed
 * FAQ list, then a troubleshooting section that reports image-mirroring progress, the detected
 * path and a sync button, then a close button. The class holds no state of its own, so the
 * caller's constructor arguments decide everything shown in the troubleshooting section. Both
 * buttons only call back to the caller through the supplied lambdas; syncing and dismissing the
 * dialog happen elsewhere.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The suppression applies to the whole class, so deprecation warnings from any call inside Content
 * are silenced. All constructor values are read-only and read once per composition, so changed
 * progress appears only when the caller composes with a new instance.
 */
@Suppress("DEPRECATION")
internal class InformationDialogContent(
    private val isMirroring: Boolean,
    private val mirrorTotal: Int,
    private val mirrorProgress: Int,
    private val mirrorStatus: String,
    private val detectedAnkiPath: String,
    private val onSyncFromAnkiWeb: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * Composes the whole dialog body top to bottom in a single column and must be called from a
     * composable context.
     */
    @Composable
    fun Content() {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = "FAQ: How to become a Pro MasterKi user",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                FaqItem(
                    question = "How to choose the search term for internet image search?",
                    answer = "It uses the Front card text unless text is highlighted. If text is highlighted, it searches using the highlighted text.",
                )
                FaqItem(
                    question = "How can I open the app quickly?",
                    answer = "1. Long-press the app icon to use launcher shortcuts for Copied Text, Typed Text, Review Mode, and LLM.\n2. On Samsung phones only, go to Settings > Advanced features > Side button > Double press > Apps > MasterKi if you want the side button to open the app faster.",
                )
                // The answerContent lambda shows the same four steps as the plain answer but ends
                // with a tinted clipboard icon where the plain string names the button in words.
                // The icon's contentDescription carries that name for screen readers.
                FaqItem(
                    question = "How to highlight text in any app and quickly add to flashcards?",
                    answer = "On Android:\n1. Swipe down from top and press the pencil button (beside the power button).\n2. Press Edit on quick settings.\n3. Add 'MasterKi' from available buttons.\n4. Highlight text -> copy -> swipe down from the top -> press the MasterKi Quick Settings button",
                    answerContent = {
                        Text(
                            text =
                                "On Android:\n" +
                                    "1. Swipe down from top and press the pencil button (beside the power button).\n" +
                                    "2. Press Edit on quick settings.\n" +
                                    "3. Add 'MasterKi' from available buttons.\n" +
                                    "4. Highlight text -> copy -> swipe down from the top -> press the ",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Icon(
                            imageVector = Icons.Default.ContentPaste,
                            contentDescription = "MasterKi Quick Settings button",
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(18.dp),
                        )
                    },
                )
                FaqItem(
                    question = "What are the fastest workflows from highlighted text?",
                    answer = "1. Samsung only: Highlight text -> copy -> double tap the side key -> Create Cards from Copied Text\n2. Highlight text -> three dots -> Add MasterKi\n3. Highlight text -> copy -> swipe down from the top -> press the MasterKi Quick Settings button",
                )
                FaqItem(
                    question = "Where should I send feature requests, issues, or bug reports?",
                    answer = "Email feedback@mail.example or support@mail.example",
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "Troubleshooting & Optimization",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Exactly one of three states is shown: a live progress block while mirroring, a
                // completion line when progress has reached a positive total, or otherwise the
                // optional status text.
                if (isMirroring) {
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(
                            text = "Syncing Anki images to app...",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The total is checked first to avoid dividing by zero. For example, 30 of
                        // 120 gives 0.25, while a total of 0 shows an empty bar.
                        val progress = if (mirrorTotal > 0) mirrorProgress.toFloat() / mirrorTotal else 0f
                        LinearProgressIndicator(
                            progress = progress,
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        )
                        // The raw counts are shown beside the bar, right-aligned within the
                        // column, so the numbers are visible even when the fraction is small.
                        Text(
                            text = "$mirrorProgress / $mirrorTotal images",
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.align(Alignment.End),
                        )
                    }
                } else if (mirrorTotal > 0 && mirrorProgress >= mirrorTotal) {
                    // This line appears only when not mirroring, the total is positive and
                    // progress has reached it. For example, 120 of 120 shows this line, while 0 of
                    // 0 falls through to the status branch.
                    Text(
                        text = "✅ All $mirrorTotal Anki images are synced and ready.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // With an empty status nothing is drawn in this branch, and the section starts
                    // with the path line.
                    if (mirrorStatus.isNotEmpty()) {
                        Text(
                            text = mirrorStatus,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // ifBlank makes an empty or whitespace-only path read as None instead of an empty
                // label.
                Text(
                    text = "Detected Path: ${detectedAnkiPath.ifBlank { "None" }}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = "Fix Missing Images: Sync directly from AnkiWeb.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                )
                // The button stays enabled even while isMirroring is true, so the callback can
                // fire during an active mirror.
                Button(onClick = onSyncFromAnkiWeb, modifier = Modifier.fillMaxWidth()) {
                    Text("Sync Images from AnkiWeb")
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // End arrangement pushes the single Close button to the right edge of the full-width
            // row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Close only invokes onDismiss; hiding the dialog is left to the caller.
                Button(onClick = onDismiss) {
                    Text("Close")
                }
            }
        }
    }
}
