/*
 * App-blocking icon written as a class that is itself a composable function, so it can be passed
 * wherever a @Composable () -> Unit is expected.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AppBlocking
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The state is captured at construction, so a changed state needs a new instance to change the
 * tint.
 */
internal class AppBlockingStatusIcon(
    private val state: ComposerViewModel.ComposerUiState,
) : @Composable() () -> Unit {
    @Composable()
    override operator fun invoke() {
        // Only the tint shows whether app blocking is on: primary when enabled, onSurfaceVariant
        // otherwise. The content description stays the same either way.
        Icon(imageVector = Icons.Default.AppBlocking, contentDescription = "App Block",
                modifier = androidx.compose.ui.Modifier.size(size = 22.dp), tint =
            if (state.appBlockingSettings.isEnabled) {
                MaterialTheme.colorScheme.primary
            }
            else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        )
    }
}
