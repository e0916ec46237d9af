package com.melmeria.masterki

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melmeria.masterki.ui.ComposerViewModel

/** The review and app-blocking screens: REVIEW_DECKS, REVIEW_SESSION, APP_BLOCKING_SETTINGS, _APPS, _DECKS. */
@Composable
internal fun ReviewAndBlockingSurface(state: ComposerViewModel.ComposerUiState, activity: MainActivity) {
    Text(state.currentScreen.name)
}
