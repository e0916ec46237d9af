/*
 * Draws a remove label: an error-tinted close icon, a small gap and the card's label. As a
 * RowScope extension it is placed inside a row, such as a button's content. It has no click
 * handling of its own, so the caller must supply it.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SingleCardComposerRemoveButton(cardIndex: Int) {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Remove this card",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
    Spacer(Modifier.width(6.dp))
    // cardIndex is zero-based, so index 0 shows "Remove Card 1".
    Text("Remove Card ${cardIndex + 1}", color = MaterialTheme.colorScheme.error)
}
