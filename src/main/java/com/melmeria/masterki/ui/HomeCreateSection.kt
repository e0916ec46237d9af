/*
 * Builds the create block as an object that implements a composable function type, so a caller
 * keeps one instance and calls it like a composable lambda. The constructor stores three click
 * callbacks. invoke lays out a centred "Create" label on the left and, on the right, a stack of
 * three full-width HomeActionButtons, each wired to one callback. Because the callbacks live in
 * the instance, a new instance is needed whenever any of them changes; HomeScreen handles this by
 * remembering the instance keyed on all three.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Composable content for the create section: a fixed-width "Create" label beside three stacked
 * action buttons, each forwarding to one of the supplied callbacks.
 */
internal class HomeCreateSection(
    private val onPasteText: () -> Unit,
    private val onTypeText: () -> Unit,
    private val onNewCard: () -> Unit,
) : @Composable() () -> Unit {
    @Composable()
    override operator fun invoke() {
        // IntrinsicSize.Min sizes the row to its tallest child, the button column, so the label
        // box's fillMaxHeight matches that column instead of the row's maximum constraint.
        Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(horizontal = 14.dp,
                vertical = 14.dp).height(intrinsicSize = IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically) {
            // Filling the row height with centered content keeps "Create" vertically centered
            // against the whole button stack.
            Box(modifier = androidx.compose.ui.Modifier.width(width = 96.dp).fillMaxHeight(),
                    contentAlignment = Alignment.Center) {
                Text(text = "Create", color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge)
            }
            // With 14 dp padding on each side, the 96 dp label and this 16 dp gap, the buttons get
            // the row width minus 140 dp; on a 400 dp wide screen that is 260 dp.
            Spacer(modifier = androidx.compose.ui.Modifier.width(width = 16.dp))
            // Weight 1f gives the buttons all width left after the 96 dp label and 16 dp spacer.
            Column(modifier = androidx.compose.ui.Modifier.weight(weight = 1f),
                    verticalArrangement = Arrangement.Top) {
                // The buttons run top to bottom in a fixed order: paste, type, then manual. 12 dp
                // spacers separate them.
                HomeActionButton(label = "Paste to AI",
                        icon = { Icon(imageVector = Icons.Default.ContentPaste, contentDescription = null) },
                        onClick = onPasteText)
                Spacer(modifier = androidx.compose.ui.Modifier.height(height = 12.dp))
                HomeActionButton(label = "Type to AI",
                        icon = { Icon(imageVector = Icons.Default.Keyboard, contentDescription = null) },
                        onClick = onTypeText)
                Spacer(modifier = androidx.compose.ui.Modifier.height(height = 12.dp))
                HomeActionButton(label = "Manual",
                        icon = { Icon(imageVector = Icons.Default.Edit, contentDescription = null) },
                        onClick = onNewCard)
            }
        }
    }
}
