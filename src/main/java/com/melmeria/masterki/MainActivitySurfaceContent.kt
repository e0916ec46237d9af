package com.melmeria.masterki

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmeria.masterki.ui.AppScreen
import com.melmeria.masterki.ui.ComposerViewModel
import com.melmeria.masterki.ui.HomeScreen

/**
 * Shows the screen for the state's currentScreen, wired to the view model and the activity
 * through the callback classes.
 */
@Composable
internal fun MainActivitySurfaceContent(
    state: State<ComposerViewModel.ComposerUiState>,
    activity: MainActivity,
) {
    val viewModel = activity.viewModel
    val current = state.value
    val navigateTo = remember(viewModel) { NavigateToRef(viewModel) }
    if (current.currentScreen != AppScreen.HOME) {
        BackHandler { navigateTo(AppScreen.HOME) }
    }
    Column(modifier = Modifier.padding(top = 24.dp)) {
        when (current.currentScreen) {
            AppScreen.HOME -> HomeScreen(
                state = current,
                onPasteText = { navigateTo(AppScreen.PASTE_TEXT) },
                onTypeText = { navigateTo(AppScreen.TYPE_TEXT) },
                onNewCard = remember(viewModel) { StartNewCardRef(viewModel) },
                onOpenAppBlocking = remember(viewModel) { OpenAppBlockingSettingsFunction(viewModel) },
                onOpenReviewMode = remember(viewModel) { OpenReviewModeFunction(viewModel) },
                onOpenSettings = { navigateTo(AppScreen.SETTINGS) },
            )
            else -> Text(current.currentScreen.name)
        }
        if (current.statusMessage.isNotBlank()) {
            Text(current.statusMessage, modifier = Modifier.padding(16.dp))
        }
    }
}
