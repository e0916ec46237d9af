/*
 * Routes the review and app-blocking screens to their composables and turns permission steps into
 * system requests. Callbacks are classes built on the view model and kept with remember. The
 * app-blocking settings screen is the only one here with a lifecycle hook, which calls the refresh
 * action on each resume. Runtime permissions go through ActivityCompat, while usage access and the
 * overlay go to system settings screens.
 */
package com.melmeria.masterki

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ichi2.anki.FlashCardsContract
import com.melmeria.masterki.appblocking.AppBlockingPermissionStep
import com.melmeria.masterki.ui.AppBlockingAppsScreen
import com.melmeria.masterki.ui.AppBlockingDecksScreen
import com.melmeria.masterki.ui.AppBlockingSettingsScreen
import com.melmeria.masterki.ui.AppScreen
import com.melmeria.masterki.ui.ComposerViewModel
import com.melmeria.masterki.ui.ObserverDisposable
import com.melmeria.masterki.ui.ReviewDecksScreen
import com.melmeria.masterki.ui.ReviewSessionScreen

/** The review and app-blocking screens: REVIEW_DECKS, REVIEW_SESSION, APP_BLOCKING_SETTINGS, _APPS, _DECKS. */
@Composable
internal fun ReviewAndBlockingSurface(state: ComposerViewModel.ComposerUiState, activity: MainActivity) {
    val viewModel = activity.viewModel
    when (state.currentScreen) {
        AppScreen.REVIEW_DECKS -> ReviewDecksScreen(state, remember(viewModel) { StartReviewDeckRef(viewModel) })
        // The review session reuses the composer's mnemonic, image-prompt and audio callback
        // classes with the same view model.
        AppScreen.REVIEW_SESSION -> ReviewSessionScreen(
            state = state,
            onShowAnswer = remember(viewModel) { ShowReviewAnswerRef(viewModel) },
            onAnswerReviewCard = remember(viewModel) { AnswerReviewCardRef(viewModel) },
            onSaveReviewCardText = remember(viewModel) { SaveReviewCardTextRef(viewModel) },
            onDeleteCurrentReviewCard = remember(viewModel) { DeleteCurrentReviewCardRef(viewModel) },
            onAddMnemonic = remember(viewModel) { AddMnemonicFunction(viewModel) },
            onAddCurrentMnemonicToBack = remember(viewModel) { AddCurrentMnemonicToBackFunction(viewModel) },
            onOpenImagePromptDialog = remember(viewModel) { OpenImagePromptDialogFunction(viewModel) },
            onImagePromptChange = remember(viewModel) { UpdateImagePromptDialogTextFunction(viewModel) },
            onGenerateAiImage = remember(viewModel) { GenerateAiImageFromDialogFunction(viewModel) },
            onCloseImagePromptDialog = remember(viewModel) { CloseImagePromptDialogFunction(viewModel) },
            onGenerateAudio = remember(viewModel) { GenerateAudioAction(viewModel) },
        )
        AppScreen.APP_BLOCKING_SETTINGS -> {
            // Permissions are granted in other screens, so the state is read again on each return.
            val refresh = remember(viewModel) { RefreshAppBlockingStateAction(viewModel) }
            // Keyed on the activity and composed only inside this branch, so the observer exists
            // only while the settings screen is shown, and the returned ObserverDisposable is the
            // effect's disposal result. Adding an observer to an already resumed lifecycle replays
            // events up to RESUMED, so refresh also runs once when the screen opens.
            DisposableEffect(activity) {
                val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refresh() }
                activity.lifecycle.addObserver(observer)
                ObserverDisposable(activity, observer)
            }
            AppBlockingSettingsScreen(
                state = state,
                onSetEnabled = remember(viewModel) { SetAppBlockingEnabledAction(viewModel) },
                onGrantPermission = { activity.requestAppBlockingPermission(it) },
                onOpenApps = remember(viewModel) { OpenAppBlockingAppsAction(viewModel) },
                onOpenDecks = remember(viewModel) { OpenAppBlockingDecksAction(viewModel) },
            )
        }
        AppScreen.APP_BLOCKING_APPS -> AppBlockingAppsScreen(state, remember(viewModel) { ToggleAppBlockingPackageRef(viewModel) })
        AppScreen.APP_BLOCKING_DECKS -> AppBlockingDecksScreen(state, remember(viewModel) { ToggleAppBlockingDeckRef(viewModel) })
        else -> Unit
    }
}

/** Asks for a runtime permission, or opens the system screen that grants the others. */
private fun MainActivity.requestAppBlockingPermission(step: AppBlockingPermissionStep) {
    when (step) {
        // ANKI_DB and NOTIFICATIONS are runtime permissions, asked for through the system
        // permission dialog.
        AppBlockingPermissionStep.ANKI_DB ->
            ActivityCompat.requestPermissions(this, arrayOf(FlashCardsContract.READ_WRITE_PERMISSION), 0)
        AppBlockingPermissionStep.NOTIFICATIONS ->
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        // Usage access and the overlay cannot be requested at runtime, so the user is sent to a
        // settings screen; the overlay intent names this package so that screen opens on this
        // app's entry.
        AppBlockingPermissionStep.USAGE_ACCESS -> startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        AppBlockingPermissionStep.OVERLAY ->
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }
}
