/*
 * Hosts the app's only Compose screen and connects it to Android features the UI cannot reach by
 * itself: runtime permissions, the photo picker, the camera, the clipboard and incoming intents.
 * onCreate passes lazily built stores and managers into a ComposerViewModel, checks database
 * permission, schedules media sync and draws the UI, whose theme follows the view model's
 * themeMode. Intents from onCreate and onNewIntent both go through handleIncomingIntent, which
 * sends review, selected-text and clipboard actions to the view model. Picked or captured images
 * go to importPhoneImage. loadCompressedJpeg turns a Uri into a downscaled JPEG. pendingCameraUri
 * survives recreation through the saved instance state.
 */
package com.melmeria.masterki

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melmeria.masterki.anki.AnkiDroidManager
import com.melmeria.masterki.anki.AnkiWebCredentialStore
import com.melmeria.masterki.anki.AnkiWebSyncService
import com.melmeria.masterki.appblocking.AppBlockingManager
import com.melmeria.masterki.background.AnkiMediaSyncWorker
import com.melmeria.masterki.background.DraftGenerationManager
import com.melmeria.masterki.background.PendingReviewStore
import com.melmeria.masterki.background.PreferredDeckStore
import com.melmeria.masterki.background.ReviewDeckRecencyStore
import com.melmeria.masterki.data.BackendRepository
import com.melmeria.masterki.ui.ComposerViewModel
import com.melmeria.masterki.ui.ThemePreferenceStore
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Intent action that builds a draft from clipboard text by way of queueClipboardDraft.
         */
        const val ACTION_OPEN_CLIPBOARD_DRAFT =
            "com.melmeria.masterki.action.OPEN_CLIPBOARD_DRAFT"
        /**
         * Intent action that handleIncomingIntent sends to viewModel.openReviewMode.
         */
        const val ACTION_OPEN_REVIEW_MODE = "com.melmeria.masterki.action.OPEN_REVIEW_MODE"
        private const val PREFS_NAME = "masterki_prefs"
        private const val PREF_HAS_SEEN_QUICK_SETUP = "has_seen_quick_setup"
        /**
         * Bundle key that holds pendingCameraUri as a string across recreation.
         */
        private const val STATE_PENDING_CAMERA_URI = "pending_camera_uri"
    }

    /**
     * Each dependency is built on first use, once the activity has a context. Most take
     * applicationContext, while anki receives the activity itself.
     */
    private val backend by lazy { BackendRepository() }
    private val anki by lazy { AnkiDroidManager(this) }
    private val appBlocking by lazy { AppBlockingManager(applicationContext, anki) }
    private val ankiWebCredentials by lazy { AnkiWebCredentialStore(applicationContext) }
    private val ankiWebSync by lazy { AnkiWebSyncService(applicationContext) }
    private val draftGeneration by lazy { DraftGenerationManager(applicationContext) }
    private val pendingReviewStore by lazy { PendingReviewStore(applicationContext) }
    private val reviewDeckRecencyStore by lazy { ReviewDeckRecencyStore(applicationContext) }
    private val preferredDeckStore by lazy { PreferredDeckStore(applicationContext) }
    private val themePreferenceStore by lazy { ThemePreferenceStore(applicationContext) }
    /**
     * Holds the running clipboard read so that a new request can cancel it, which keeps at most
     * one running.
     */
    private var clipboardDraftJob: Job? = null
    /**
     * True while a clipboard request has no answer yet. It is cleared when text is found or when
     * the failure toast is shown.
     */
    private var pendingClipboardDraft = false
    /**
     * Target of a camera capture in progress. It is set before the camera launches and cleared in
     * the result callback.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * The factory runs only when no view model exists yet. A recreated activity therefore keeps
     * the view model built with the first instance's dependencies.
     */
    internal val viewModel: ComposerViewModel by viewModels {
        ComposerViewModel.Factory(
            backend = backend,
            anki = anki,
            appBlocking = appBlocking,
            draftGeneration = draftGeneration,
            pendingReviewStore = pendingReviewStore,
            reviewDeckRecency = reviewDeckRecencyStore,
            preferredDeckStore = preferredDeckStore,
            ankiWebCredentials = ankiWebCredentials,
            ankiWebSync = ankiWebSync,
            themePreferenceStore = themePreferenceStore
        )
    }
    /**
     * Compose state, so the screen recomposes when dismissQuickSetup hides setup. It starts true
     * and onCreate sets it from preferences.
     */
    internal var shouldShowQuickSetup by mutableStateOf(true)

    /**
     * Launchers must be registered before the activity starts, so they are field initializers.
     * This result reports the grant and loads decks only when granted, the same as the check in
     * onCreate.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        viewModel.onPermissionResult(granted)
        if (granted) {
            viewModel.loadDecks()
        }
    }
    /**
     * The result is ignored, so a denial changes nothing here.
     */
    private val sharedImagesPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * A null Uri means the user backed out, so nothing is imported.
     */
    private val pickPhoneImageLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            lifecycleScope.launch {
                importPhoneImage(uri)
            }
        }
    }
    /**
     * The Uri comes from the field because TakePicture reports only success. It is cleared first
     * so the next capture starts fresh. On failure or cancel, the file behind the Uri is deleted
     * through the content resolver.
     */
    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingCameraUri
        pendingCameraUri = null
        if (success && uri != null) {
            lifecycleScope.launch {
                importPhoneImage(uri)
            }
        } else if (uri != null) {
            contentResolver.delete(uri, null, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A capture that was running when the activity was recreated keeps its target file.
        pendingCameraUri = savedInstanceState?.getString(STATE_PENDING_CAMERA_URI)?.let(Uri::parse)
        // A launcher tap while the app already runs in another task: reuse that task instead.
        if (!isTaskRoot &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            intent.action == Intent.ACTION_MAIN
        ) {
            // Finishing before setContent brings the existing task forward without building this
            // instance's UI.
            finish()
            return
        }
        enableEdgeToEdge()
        // Quick setup shows unless dismissQuickSetup has written the flag. A fresh install reads
        // the default false and shows it.
        shouldShowQuickSetup =
            !getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(
                PREF_HAS_SEEN_QUICK_SETUP,
                false
            )
        viewModel.initialize()

        // The permission is checked once at start. When it is missing, the launcher callback above
        // receives the answer and loads decks on a grant.
        val granted = anki.hasReadWritePermission()
        viewModel.onPermissionResult(granted)
        if (granted) {
            viewModel.loadDecks()
        } else {
            permissionLauncher.launch("com.ichi2.anki.permission.READ_WRITE_DATABASE")
        }
        // Runs on every creation but asks only when the permission is not yet granted.
        maybeRequestSharedImagesPermission()
        AnkiMediaSyncWorker.schedule(this)
        // Handles the launching intent. Later intents that arrive while the activity runs come
        // through onNewIntent.
        handleIncomingIntent(intent)

        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            val systemDarkTheme = isSystemInDarkTheme()
            // Any themeMode other than "dark" or "light", including null, follows the system
            // setting.
            val darkTheme = when (state.themeMode) {
                "dark" -> true
                "light" -> false
                else -> systemDarkTheme
            }
            val colorScheme = if (darkTheme) {
                darkColorScheme()
            } else {
                lightColorScheme()
            }
            MaterialTheme(
                colorScheme = colorScheme
            ) {
                MainActivityContent(state)
            }
        }
    }

    private fun maybeRequestSharedImagesPermission() {
        // READ_MEDIA_IMAGES exists from Android 13 (TIRAMISU), so older versions request
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        val granted = ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            sharedImagesPermissionLauncher.launch(permission)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes null when no capture is pending, which onCreate reads back as no Uri.
        outState.putString(STATE_PENDING_CAMERA_URI, pendingCameraUri?.toString())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent so that later reads see the newest intent, not the one that created
        // the activity.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_OPEN_REVIEW_MODE -> {
                viewModel.openReviewMode()
            }

            Intent.ACTION_PROCESS_TEXT -> {
                // A missing extra becomes an empty string, which the blank check then skips.
                val selectedText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
                    ?.toString()
                    .orEmpty()
                if (selectedText.isNotBlank()) {
                    viewModel.draftFromSelectedText(selectedText)
                }
            }

            ACTION_OPEN_CLIPBOARD_DRAFT -> {
                queueClipboardDraft()
            }
        }
    }

    private fun queueClipboardDraft() {
        // The flag is set before the old job is cancelled, so the new job owns it.
        pendingClipboardDraft = true
        clipboardDraftJob?.cancel()
        clipboardDraftJob = lifecycleScope.launch {
            // The clipboard may not be readable right away, so retry after growing waits.
            for (waitMs in listOf(120L, 300L, 600L)) {
                delay(waitMs)
                val text = readClipboardText().trim()
                if (text.isNotBlank()) {
                    pendingClipboardDraft = false
                    viewModel.startFromPastedText(text)
                    return@launch
                }
            }

            // Reached only after all three reads came back blank.
            if (pendingClipboardDraft) {
                pendingClipboardDraft = false
                Toast.makeText(this@MainActivity, "No copied text found.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun readClipboardText(): String {
        // Returns an empty string when the service is absent, the clip is empty, or the first item
        // has no text. Only the first clip item is read.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
        return clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
    }

    @Composable
    private fun MainActivityContent(state: ComposerViewModel.ComposerUiState) {
        // Passes a State that always holds the newest UI state, along with the activity itself.
        MainActivityOnCreateContent(rememberUpdatedState(state), this)
    }

    internal fun dismissQuickSetup() {
        // Hides setup at once and saves the flag so that later launches skip it.
        shouldShowQuickSetup = false
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_HAS_SEEN_QUICK_SETUP, true)
            .apply()
    }

    internal fun launchPhoneImagePicker() {
        pickPhoneImageLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    internal fun launchCameraCapture() {
        // The timestamped name under cacheDir/camera gives each capture its own file. FileProvider
        // must be configured to serve this directory.
        val target = File(cacheDir, "camera/capture-${System.currentTimeMillis()}.jpg")
        target.parentFile?.mkdirs()
        // The authority is the package name plus ".fileprovider", and the camera app writes
        // through this content Uri.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", target)
        // Stored before launch so that the result callback and onSaveInstanceState can see it.
        pendingCameraUri = uri
        takePhotoLauncher.launch(uri)
    }

    /**
     * Returns null when decoding fails. Otherwise it scales the longer side down to at most 1600
     * px and keeps the aspect ratio. For example, 4000x3000 gives a scale of 0.4 and a 1600x1200
     * result, while a 1200x900 image is used unscaled. Each side is kept at least 1 px.
     */
    internal fun loadCompressedJpeg(uri: Uri): ByteArray? {
        val source = decodeBitmap(uri) ?: return null
        val maxDimension = 1600
        val largest = maxOf(source.width, source.height)
        val scaled = if (largest <= maxDimension) {
            source
        } else {
            val scale = maxDimension.toFloat() / largest.toFloat()
            val width = (source.width * scale).roundToInt().coerceAtLeast(1)
            val height = (source.height * scale).roundToInt().coerceAtLeast(1)
            // createScaledBitmap can return the source itself, so the source is recycled only when
            // a new bitmap came back.
            Bitmap.createScaledBitmap(source, width, height, true).also {
                if (it !== source) {
                    source.recycle()
                }
            }
        }
        return ByteArrayOutputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 82, output)
            if (scaled !== source) {
                scaled.recycle()
            }
            output.toByteArray()
        }
    }

    private fun decodeBitmap(uri: Uri): Bitmap? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The software allocator avoids hardware bitmaps, whose pixels cannot be read directly
            // for scaling or compressing.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { decoder, _, _ ->
                decoder.isMutableRequired = false
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // Before Android 9, BitmapFactory decodes the stream. A null stream or undecodable
            // data yields null.
            contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        }
    }
}
