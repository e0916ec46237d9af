package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.anki.AnkiWebCredentialStore
import com.melmeria.masterki.anki.AnkiWebSyncService
import com.melmeria.masterki.appblocking.AppBlockingDataSource
import com.melmeria.masterki.background.DraftGenerationDataSource
import com.melmeria.masterki.background.PendingReviewStoreDataSource
import com.melmeria.masterki.background.PreferredDeckDataSource
import com.melmeria.masterki.background.ReviewDeckRecencyDataSource
import com.melmeria.masterki.data.BackendDataSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds all composer UI state in one StateFlow. Collaborators other than backend and anki default
 * to no-op stores or null, so the model can be built with just those two.
 */
class ComposerViewModel(
    private val backend: BackendDataSource,
    private val anki: AnkiGateway,
    private val draftGeneration: DraftGenerationDataSource = NoopDraftGenerationDataSource,
    private val pendingReviewStore: PendingReviewStoreDataSource = NoopPendingReviewStore,
    private val reviewDeckRecency: ReviewDeckRecencyDataSource = NoopReviewDeckRecencyStore,
    private val preferredDeckStore: PreferredDeckDataSource = NoopPreferredDeckStore,
    private val appBlocking: AppBlockingDataSource = NoopAppBlockingStore,
    private val ankiWebCredentials: AnkiWebCredentialStore? = null,
    private val ankiWebSync: AnkiWebSyncService? = null,
    private val themePreferenceStore: ThemePreferenceStore? = null,
) : ViewModel() {
    private var hasConsumedInitialDraftSnapshot = false
    private var hasHydratedPendingReview = false
    private var lastMediaSyncMillis = 0L
    private var loadingProgressJob: Job? = null
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes between successful media syncs.
     */
    private val mediaSyncThrottleMs = 30 * 60 * 1000L

    private val _state = MutableStateFlow(ComposerUiState(
        themeMode = themePreferenceStore?.getThemeMode() ?: "light",
    ))
    val state: StateFlow<ComposerUiState> = _state.asStateFlow()
    private val reviewImageUrlsByCard = mutableMapOf<Pair<Long, Int>, LinkedHashSet<String>>()

    /**
     * lastMediaSyncMillis starts at 0, so the startMediaSync call here always passes the throttle
     * on first creation.
     */
    init {
        observePendingReviewQueue()
        observeBackgroundDrafts()
        hydratePendingReviewQueue()
        persistPendingReviewQueue()
        startMediaSync()
    }

    fun navigateTo(screen: AppScreen) {
        _state.update {
            val next = it.copy(screen = screen, status = "")
            // Going home starts over with a single empty card.
            if (screen == AppScreen.HOME) {
                next.copy(cards = listOf(CardState()), activeCardIndex = 0, reviewSession = null)
            } else {
                next
            }
        }
    }

    fun startMediaSync() {
        // A sync already in progress is not restarted or queued; this call is simply dropped.
        if (_state.value.isMirroringMedia) return
        val now = System.currentTimeMillis()
        // The throttle is measured from the last successful sync only, so after a failure the next
        // call retries at once.
        if (now - lastMediaSyncMillis < mediaSyncThrottleMs) return

        viewModelScope.launch {
            _state.update {
                // Counters are zeroed so the progress text never shows numbers left over from an
                // earlier run.
                it.copy(isMirroringMedia = true, mediaSyncCurrent = 0, mediaSyncTotal = 0, mediaSyncStatus = "Starting sync...")
            }
            val result = anki.mirrorAllAnkiMedia { current, total ->
                _state.update {
                    it.copy(mediaSyncCurrent = current, mediaSyncTotal = total, mediaSyncStatus = "Syncing images ($current/$total)")
                }
            }
            result.onSuccess {
                // The timestamp is taken at completion, not at start, so a long sync still gets
                // the full 30-minute gap afterwards.
                lastMediaSyncMillis = System.currentTimeMillis()
                _state.update {
                    it.copy(
                        isMirroringMedia = false,
                        mediaSyncStatus = "Sync complete",
                    )
                }
            }.onFailure { err ->
                _state.update {
                    it.copy(
                        status = "Media sync failed: ${err.message}",
                        isMirroringMedia = false,
                        mediaSyncStatus = "Sync failed: ${err.message}",
                    )
                }
            }
        }
    }

    fun openReviewMode() {
        val existing = _state.value.reviewSession
        if (existing != null) {
            // The queue is reset and the session cleared before the deck list is reloaded. The
            // reload comes 600 ms later instead of straight away.
            anki.resetReviewQueue(existing.deckId)
            _state.update {
                it.copy(
                    screen = AppScreen.REVIEW_DECKS,
                    reviewSession = null,
                    status = "",
                )
            }
            viewModelScope.launch {
                delay(600)
                showReviewDecks()
            }
        } else {
            showReviewDecks()
        }
    }

    fun openReviewDecks() {
        openReviewMode()
    }

    private fun showReviewDecks(statusMessage: String = "") {
        // reviewDeckRecency only reorders the decks returned by anki. An empty list replaces
        // statusMessage with a fixed notice.
        val decks = reviewDeckRecency.sort(anki.listReviewDecks())
        _state.update {
            it.copy(
                reviewDecks = decks,
                reviewSession = null,
                isLoadingReview = false,
                reviewNeedsRefresh = false,
                screen = AppScreen.REVIEW_DECKS,
                status = if (decks.isEmpty()) "No Anki decks available for review." else statusMessage,
            )
        }
    }

    /**
     * refresh() and listAvailableDecks() are called every time this screen opens, so it never
     * shows cached blocking state.
     */
    fun openAppBlockingSettings() {
        _state.update {
            it.copy(
                screen = AppScreen.APP_BLOCKING_SETTINGS,
                status = "",
                appBlockingState = appBlocking.refresh(),
                availableDecks = appBlocking.listAvailableDecks(),
            )
        }
    }

    fun refreshAppBlockingState() {
        _state.update {
            it.copy(
                appBlockingState = appBlocking.refresh(),
                availableDecks = appBlocking.listAvailableDecks(),
            )
        }
    }

    companion object {
        const val CUSTOM_INSTRUCTION_MAX_LENGTH = 200
        private const val REVIEW_DECK_REFRESH_RETRIES = 8
        private const val REVIEW_DECK_REFRESH_DELAY_MS = 400L
        private const val TAG = "ComposerViewModel"
        private val MNEMONIC_TECHNIQUES = listOf(
            "Logical Bridge: Link Front and Back by stating their connection and adding a brief piece of broader logical or scientific context.",
            "visual",
            "story",
            "absurd",
            "acronym",
            "chunk",
            "pattern",
        )

        private fun buildImagePrompt(front: String, back: String): String =
            "generate an image to visualise the information on this flashcard with $front on the front and $back on the back"
    }
}
