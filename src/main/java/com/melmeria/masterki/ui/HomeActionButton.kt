/*
 * Wraps a full-width Material Button whose content is the icon slot, an 8 dp gap and the label; a
 * click goes straight to onClick.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A full-width Home button: the icon, then the label. */
@Composable
internal fun HomeActionButton(
    label: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        icon()
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}
