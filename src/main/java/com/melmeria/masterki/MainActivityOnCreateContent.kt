/*
 * Composable root of the main activity's content, which places the surface content inside a
 * Material 3 Surface. That content receives both the UI state and the activity.
 */
package com.melmeria.masterki

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.melmeria.masterki.ui.ComposerViewModel

@Composable
internal fun MainActivityOnCreateContent(
    state: State<ComposerViewModel.ComposerUiState>,
    activity: MainActivity,
) {
    Surface {
        MainActivitySurfaceContent(state, activity)
    }
}
