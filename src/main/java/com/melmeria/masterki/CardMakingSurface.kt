package com.melmeria.masterki

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melmeria.masterki.ui.ComposerViewModel

/** The screens for making cards and the settings: PASTE_TEXT, TYPE_TEXT, COMPOSER, CARD_PREVIEW, SETTINGS. */
@Composable
internal fun CardMakingSurface(state: ComposerViewModel.ComposerUiState, activity: MainActivity) {
    Text(state.currentScreen.name)
}
