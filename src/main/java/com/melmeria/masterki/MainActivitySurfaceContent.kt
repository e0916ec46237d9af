/*
 * Top-level content for the main activity. It reads the UI state, shows pending toasts and maps
 * system back to a screen-specific step. It then splits the screens between Home,
 * CardMakingSurface and ReviewAndBlockingSurface, with any status message above them.
 */
package com.melmeria.masterki

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmeria.masterki.ui.AppScreen
import com.melmeria.masterki.ui.ComposerViewModel
import com.melmeria.masterki.ui.HomeScreen
import com.melmeria.masterki.ui.QuickSetupDialog

/**
 * Shows the screen for the state's currentScreen, wired to the view model and the activity
 * through the callback classes; system back goes one step towards Home.
 */
@Composable
internal fun MainActivitySurfaceContent(
    state: State<ComposerViewModel.ComposerUiState>,
    activity: MainActivity,
) {
    val viewModel = activity.viewModel
    // One snapshot feeds the toast effect, the back handler and the screen switch in this
    // composition.
    val current = state.value
    val navigateTo = remember(viewModel) { NavigateToRef(viewModel) }
    val consumeToastMessage = remember(viewModel) { ConsumeToastMessageFunction(viewModel) }
    // Keyed on the message, so each new non-null message shows one short toast and
    // consumeToastMessage runs after it; a rerun with a null message does nothing.
    LaunchedEffect(current.toastMessage) {
        current.toastMessage?.let {
            Toast.makeText(activity, it, Toast.LENGTH_SHORT).show()
            consumeToastMessage()
        }
    }
    // No back handler is installed on Home, so back there falls through to the system default.
    if (current.currentScreen != AppScreen.HOME) {
        BackHandler {
            // Back steps: the card preview is closed, a review session returns to review mode, the
            // apps and decks lists return to app-blocking settings, and any other screen goes
            // Home.
            when (current.currentScreen) {
                AppScreen.CARD_PREVIEW -> CloseCardPreviewFunction(viewModel)()
                AppScreen.REVIEW_SESSION -> OpenReviewModeFunction(viewModel)()
                AppScreen.APP_BLOCKING_APPS, AppScreen.APP_BLOCKING_DECKS -> OpenAppBlockingSettingsFunction(viewModel)()
                else -> navigateTo(AppScreen.HOME)
            }
        }
    }
    Column(modifier = Modifier.padding(top = 24.dp)) {
        // A non-blank status message is shown above every screen, Home included.
        if (current.statusMessage.isNotBlank()) {
            Text(current.statusMessage, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        }
        when (current.currentScreen) {
            AppScreen.HOME -> {
                if (activity.shouldShowQuickSetup) {
                    QuickSetupDialog(current, remember(activity) { DismissQuickSetupAction(activity) })
                }
                HomeScreen(
                    state = current,
                    onPasteText = { navigateTo(AppScreen.PASTE_TEXT) },
                    onTypeText = { navigateTo(AppScreen.TYPE_TEXT) },
                    onNewCard = remember(viewModel) { StartNewCardRef(viewModel) },
                    onOpenAppBlocking = remember(viewModel) { OpenAppBlockingSettingsFunction(viewModel) },
                    onOpenReviewMode = remember(viewModel) { OpenReviewModeFunction(viewModel) },
                    onOpenSettings = { navigateTo(AppScreen.SETTINGS) },
                )
            }
            AppScreen.PASTE_TEXT, AppScreen.TYPE_TEXT, AppScreen.COMPOSER, AppScreen.CARD_PREVIEW, AppScreen.SETTINGS ->
                CardMakingSurface(current, activity)
            AppScreen.REVIEW_DECKS, AppScreen.REVIEW_SESSION, AppScreen.APP_BLOCKING_SETTINGS,
            AppScreen.APP_BLOCKING_APPS, AppScreen.APP_BLOCKING_DECKS ->
                ReviewAndBlockingSurface(current, activity)
        }
    }
}
