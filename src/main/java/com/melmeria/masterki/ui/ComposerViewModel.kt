/*
 * Drives a flashcard app from one ViewModel. It composes cards from pasted or selected text
 * through a background draft generator and adds images, audio, drawings and mnemonics from a
 * backend. It adds the cards to AnkiDroid decks through AnkiGateway, and it also runs Anki review
 * sessions, app-blocking settings, AnkiWeb media sync and local media mirroring. Every action
 * reads or writes one MutableStateFlow of ComposerUiState, often in a viewModelScope coroutine
 * that sets a busy flag, awaits a Result from a collaborator, then clears the flag with the
 * outcome. Construction loads theme and credentials, subscribes to draft and pending-review
 * snapshots, restores the stored queue, starts persisting state and starts a throttled media
 * mirror. Many copy calls use alternative field names, which the private copy overload at the end
 * maps onto the state's real fields.
 */
package com.melmeria.masterki.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.anki.AnkiGateway
import com.melmeria.masterki.anki.AnkiWebCredentialStore
import com.melmeria.masterki.anki.AnkiWebSyncService
import com.melmeria.masterki.anki.DeckOption
import com.melmeria.masterki.anki.ReviewCard
import com.melmeria.masterki.anki.ReviewDeckOption
import com.melmeria.masterki.appblocking.AppBlockingDataSource
import com.melmeria.masterki.appblocking.AppBlockingSelectableApp
import com.melmeria.masterki.appblocking.AppBlockingSettingsState
import com.melmeria.masterki.background.DraftGenerationDataSource
import com.melmeria.masterki.background.DraftGenerationSnapshot
import com.melmeria.masterki.background.PendingReviewCard
import com.melmeria.masterki.background.PendingReviewSnapshot
import com.melmeria.masterki.background.PendingReviewStoreDataSource
import com.melmeria.masterki.background.PreferredDeckDataSource
import com.melmeria.masterki.background.ReviewDeckRecencyDataSource
import com.melmeria.masterki.data.BackendDataSource
import com.melmeria.masterki.data.ImageSearchItem
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Holds all composer UI state in one StateFlow. Collaborators other than backend and anki default
 * to no-op stores or null, so the model can be built with just those two.
 *
 * Holds all screen state in one StateFlow. The defaults let it run with no app blocking and no
 * theme persistence.
 *
 * State changes go through MutableStateFlow.update, which retries on contention, so concurrent
 * coroutines do not overwrite each other's fields.
 *
 * Scoped to the Android ViewModel lifecycle, so this outlives configuration changes such as
 * rotation. Every ComposerUiState property is a val, so a change means building a new instance
 * with copy(). The default state starts with exactly one empty card, and currentCardIndex 0 points
 * at it, so the index is valid from the start. Nullable fields such as selectedDeckId,
 * loadingStep, reviewSession and imagePromptDialogCardIndex default to null. Busy flags default to
 * false, and the mirror counters mirrorProgress and mirrorTotal both start at 0.
 *
 * The last three dependencies default to null, so callers and the factory may omit them.
 */
class ComposerViewModel(
    private val backend: BackendDataSource,
    private val anki: AnkiGateway,
    internal val draftGeneration: DraftGenerationDataSource = NoopDraftGenerationDataSource,
    internal val pendingReviewStore: PendingReviewStoreDataSource = NoopPendingReviewStore,
    private val reviewDeckRecency: ReviewDeckRecencyDataSource = NoopReviewDeckRecencyStore,
    private val preferredDeckStore: PreferredDeckDataSource = NoopPreferredDeckStore,
    private val appBlocking: AppBlockingDataSource = NoopAppBlockingStore,
    private val ankiWebCredentials: AnkiWebCredentialStore? = null,
    private val ankiWebSync: AnkiWebSyncService? = null,
    private val themePreferenceStore: ThemePreferenceStore? = null,
) : ViewModel() {
    internal var hasConsumedInitialDraftSnapshot = false
    /**
     * Becomes true once hydratePendingReviewQueue has run during construction, which happens
     * before the state-persisting collector is started.
     */
    internal var hasHydratedPendingReview = false
    /**
     * Epoch time of the last successful mirror, in milliseconds. At 0 the first startMediaSync is
     * never throttled, because now minus 0 is far above 30 minutes. Failures leave it unchanged,
     * so a failed mirror can be retried at once.
     */
    private var lastMediaSyncMillis = 0L
    /**
     * Only one progress simulation runs at a time: starting one cancels the job kept here, and
     * stopping cancels it and drops the reference.
     */
    private var loadingProgressJob: Job? = null
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so startMediaSync allows at most one successful full mirror
     * per 30 minutes.
     */
    private val mediaSyncThrottleMs = 30 * 60 * 1000L

    /**
     * Private so only this class writes it; the UI observes the read-only state declared below.
     */
    private val _state = MutableStateFlow(ComposerUiState())
    /**
     * Seeds values from the optional stores before anything else runs. Without a theme store the
     * mode is light, and without a credential store both AnkiWeb fields start empty.
     */
    init {
        _state.update {
            // All three names are the data class's own parameters, so this call goes to its
            // generated copy and not to the private overload.
            it.copy(
                themeMode = themePreferenceStore?.getThemeMode() ?: "light",
                ankiWebUsername = ankiWebCredentials?.username ?: "",
                ankiWebPassword = ankiWebCredentials?.password ?: "",
            )
        }
    }
    /**
     * asStateFlow gives callers a read-only view that cannot be cast back to a mutable flow and
     * emitted into.
     */
    val state: StateFlow<ComposerUiState> = _state.asStateFlow()
    /**
     * Keyed by note id and card ord; insertion order is kept and duplicate URLs are dropped.
     * Tracks image URLs per review card, keyed by (noteId, cardOrd); LinkedHashSet keeps them in
     * insertion order without duplicates.
     * Keyed by (noteId, cardOrd) and kept in insertion order.
     */
    // Image URLs already saved to Anki, keyed by (noteId, cardOrd).
    private val reviewImageUrlsByCard = mutableMapOf<Pair<Long, Int>, LinkedHashSet<String>>()

    /**
     * This block must come after the declaration of state. Initializers run top to bottom, and
     * persistPendingReviewQueue collects state, which would still be null if this block ran
     * earlier.
     */
    init {
        observePendingReviewQueue()
        observeBackgroundDrafts()
        // Hydration runs before the persisting collector subscribes. A StateFlow hands its current
        // value to a new collector at once, so that first value already carries any restored
        // cards.
        hydratePendingReviewQueue()
        persistPendingReviewQueue()
        // Mirrors Anki media as soon as the model exists, subject to the running check and the
        // 30-minute throttle in startMediaSync.
        startMediaSync()
    }

    /**
     * Every navigation clears the status line. screen and status are alias names that end up in
     * currentScreen and statusMessage.
     */
    fun navigateTo(screen: AppScreen) {
        _state.update {
            val next = it.copy(screen = screen, status = "")
            // Going home starts over with a single empty card.
            if (screen == AppScreen.HOME) {
                // activeCardIndex passes through the alias chain to currentCardIndex, and clearing
                // reviewSession ends any open review.
                next.copy(cards = listOf(CardState()), activeCardIndex = 0, reviewSession = null)
            } else {
                next
            }
        }
    }

    /**
     * Mirrors every Anki media file and reports live progress in the state. Two guards skip the
     * call: a mirror already running, and a successful mirror less than 30 minutes ago. The
     * running check reads isMirroringMedia, which the AnkiWeb sync also sets. For example, a call
     * made 10 minutes after a success returns at once.
     */
    fun startMediaSync() {
        if (_state.value.isMirroringMedia) return
        val now = System.currentTimeMillis()
        if (now - lastMediaSyncMillis < mediaSyncThrottleMs) return

        viewModelScope.launch {
            _state.update {
                // mediaSyncCurrent, mediaSyncTotal and mediaSyncStatus are aliases for
                // mirrorProgress, mirrorTotal and mirrorStatus. The counters start at 0 until the
                // first progress callback arrives.
                it.copy(isMirroringMedia = true, mediaSyncCurrent = 0, mediaSyncTotal = 0, mediaSyncStatus = "Starting sync...")
            }
            // The callback may fire many times, and each call writes current and total into the
            // mirror counters; 12 of 40 shows Syncing images (12/40).
            val result = anki.mirrorAllAnkiMedia { current, total ->
                _state.update {
                    it.copy(mediaSyncCurrent = current, mediaSyncTotal = total, mediaSyncStatus = "Syncing images ($current/$total)")
                }
            }
            result.onSuccess {
                // Only success moves the throttle clock forward.
                lastMediaSyncMillis = System.currentTimeMillis()
                _state.update {
                    it.copy(
                        isMirroringMedia = false,
                        mediaSyncStatus = "Sync complete",
                    )
                }
            }.onFailure { err ->
                _state.update {
                    // On failure the error text goes both to the general status line and to the
                    // mirror status.
                    it.copy(
                        status = "Media sync failed: ${err.message}",
                        isMirroringMedia = false,
                        mediaSyncStatus = "Sync failed: ${err.message}",
                    )
                }
            }
        }
    }

    /**
     * With a review session open, the deck's review queue is reset and the screen switches to the
     * deck list at once. The deck list is then reloaded 600 ms later through showReviewDecks. With
     * no session the list loads immediately.
     */
    fun openReviewMode() {
        val existing = _state.value.reviewSession
        if (existing != null) {
            anki.resetReviewQueue(existing.deckId)
            _state.update {
                it.copy(
                    screen = AppScreen.REVIEW_DECKS,
                    reviewSession = null,
                    status = "",
                )
            }
            // For these 600 ms the deck screen shows whatever reviewDecks already held.
            viewModelScope.launch {
                delay(600)
                showReviewDecks()
            }
        } else {
            showReviewDecks()
        }
    }

    /**
     * Only delegates to openReviewMode, so both entry points behave the same.
     */
    fun openReviewDecks() {
        openReviewMode()
    }

    /**
     * Lists the review decks from Anki, ordered by reviewDeckRecency.sort, shows the deck list and
     * ends any session. An empty list replaces the given status with a fixed no-decks message;
     * otherwise statusMessage is shown, which is empty by default. isLoadingReview is the alias
     * for isLoadingReviewCard.
     */
    private fun showReviewDecks(statusMessage: String = "") {
        val decks = reviewDeckRecency.sort(anki.listReviewDecks())
        _state.update {
            it.copy(
                reviewDecks = decks,
                reviewSession = null,
                isLoadingReview = false,
                screen = AppScreen.REVIEW_DECKS,
                status = if (decks.isEmpty()) "No Anki decks available for review." else statusMessage,
            )
        }
    }

    /**
     * Opens the settings screen with settings and deck choices freshly read from the app-blocking
     * store. appBlockingState and availableDecks are aliases that end up in appBlockingSettings
     * and appBlockingAvailableDecks.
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

    /**
     * Rereads settings and deck choices without touching screen or status.
     */
    fun refreshAppBlockingState() {
        _state.update {
            it.copy(
                appBlockingState = appBlocking.refresh(),
                availableDecks = appBlocking.listAvailableDecks(),
            )
        }
    }

    /**
     * The store applies the switch and returns the resulting settings, which replace the state's
     * copy. When enabling, the message differs only by whether monitorDecision.canRun reports that
     * monitoring can start now.
     */
    fun setAppBlockingEnabled(enabled: Boolean) {
        val updatedSettings = appBlocking.setEnabled(enabled)
        _state.update {
            it.copy(
                appBlockingSettings = updatedSettings,
                statusMessage = if (enabled) {
                    if (updatedSettings.monitorDecision.canRun) {
                        "App blocking enabled."
                    } else {
                        "App blocking enabled. Finish setup below."
                    }
                } else {
                    "App blocking disabled."
                },
            )
        }
    }

    /**
     * Refreshes the settings and loads the selectable apps before showing the app picker.
     */
    fun openAppBlockingApps() {
        _state.update {
            it.copy(
                currentScreen = AppScreen.APP_BLOCKING_APPS,
                appBlockingSettings = appBlocking.refresh(),
                availableAppBlockingApps = appBlocking.listAvailableApps(),
            )
        }
    }

    /**
     * Refreshes the settings and loads the selectable decks before showing the deck picker.
     */
    fun openAppBlockingDecks() {
        _state.update {
            it.copy(
                currentScreen = AppScreen.APP_BLOCKING_DECKS,
                appBlockingSettings = appBlocking.refresh(),
                availableAppBlockingDecks = appBlocking.listAvailableDecks(),
            )
        }
    }

    /**
     * Toggles one package. Set.add returns false when the package is already present, and only
     * then is it removed: {a, b} with b gives {a}, and with c gives {a, b, c}. The set starts from
     * the current state, and the settings the store returns become the new state.
     */
    fun toggleAppBlockingPackage(packageName: String) {
        val selected = _state.value.appBlockingSettings.blockedPackages.toMutableSet()
        if (!selected.add(packageName)) {
            selected.remove(packageName)
        }
        _state.update { it.copy(appBlockingSettings = appBlocking.setBlockedPackages(selected)) }
    }

    /**
     * Same toggle as for packages, keyed by deck id. After the store saves the selection, the deck
     * choices are reloaded too.
     */
    fun toggleAppBlockingDeck(deckId: Long) {
        val selected = _state.value.appBlockingSettings.selectedDeckIds.toMutableSet()
        if (!selected.add(deckId)) {
            selected.remove(deckId)
        }
        _state.update {
            it.copy(
                appBlockingSettings = appBlocking.setSelectedDeckIds(selected),
                availableAppBlockingDecks = appBlocking.listAvailableDecks(),
            )
        }
    }

    /**
     * Edits the front of the current card only. currentCardIndex must be a valid index, because
     * the list is checked only for emptiness.
     */
    fun onFrontChange(value: String) {
        _state.update {
            val updated = it.cards.toMutableList()
            if (updated.isNotEmpty()) {
                updated[it.currentCardIndex] = updated[it.currentCardIndex].copy(front = value)
            }
            it.copy(cards = updated)
        }
    }

    /**
     * Same as onFrontChange, but for the back text.
     */
    fun onBackChange(value: String) {
        _state.update {
            val updated = it.cards.toMutableList()
            if (updated.isNotEmpty()) {
                updated[it.currentCardIndex] = updated[it.currentCardIndex].copy(back = value)
            }
            it.copy(cards = updated)
        }
    }

    /**
     * Out-of-range indices are ignored: with 3 cards, both 3 and -1 leave the selection unchanged.
     */
    fun selectCardIndex(index: Int) {
        _state.update {
            if (index in 0 until it.cards.size) {
                it.copy(currentCardIndex = index)
            } else {
                it
            }
        }
    }

    /**
     * Does nothing when currentCardIndex has no card. Otherwise it remembers which card is
     * previewed and starts with the back hidden, and revealCardPreviewBack shows the back.
     */
    fun openCardPreview() {
        val current = _state.value
        if (current.currentCard == null) return
        _state.update {
            it.copy(
                currentScreen = AppScreen.CARD_PREVIEW,
                previewCardIndex = it.currentCardIndex,
                isPreviewBackVisible = false,
            )
        }
    }

    /**
     * Takes effect only on the preview screen and only once; later calls return the same state.
     */
    fun revealCardPreviewBack() {
        _state.update {
            if (it.currentScreen == AppScreen.CARD_PREVIEW && !it.isPreviewBackVisible) {
                it.copy(isPreviewBackVisible = true)
            } else {
                it
            }
        }
    }

    /**
     * Returns to the composer on the previewed card, with the index clamped to the list:
     * previewCardIndex 5 with 2 cards gives 1. With an empty list, maxOf keeps the range 0..0.
     */
    fun closeCardPreview() {
        _state.update {
            val safeIndex = it.previewCardIndex.coerceIn(0, maxOf(it.cards.lastIndex, 0))
            it.copy(
                currentScreen = AppScreen.COMPOSER,
                currentCardIndex = safeIndex,
                isPreviewBackVisible = false,
            )
        }
    }

    /**
     * Removes the card at index but never the last remaining card. index must be inside cards, or
     * removeAt throws inside update. If the selection now falls past the end, it moves to the new
     * last card: with 3 cards, current 2 and index 2 removed, the new index is 1.
     */
    fun removeCard(index: Int) {
        _state.update {
            if (it.cards.size <= 1) {
                return@update it
            }

            val updated = it.cards.toMutableList()
            updated.removeAt(index)

            val newIndex = if (it.currentCardIndex >= updated.size) {
                updated.size - 1
            } else {
                it.currentCardIndex
            }

            it.copy(
                cards = updated,
                currentCardIndex = newIndex,
                statusMessage = "Card removed. ${updated.size} card(s) remaining.",
            )
        }
    }

    /**
     * Replaces all cards with one empty card on the composer and clears the draft flags. Only
     * local state changes; draftGeneration is not called here.
     */
    fun startNewCard() {
        _state.update { current ->
            current.copy(
                currentScreen = AppScreen.COMPOSER,
                cards = listOf(CardState()),
                currentCardIndex = 0,
                statusMessage = "",
                isDraftingFromSelection = false,
                activeDraftRequestId = null,
            )
        }
    }

    /**
     * showCustomInstructionsDialog is the alias for isCustomInstructionsDialogOpen.
     */
    fun openCustomInstructionsDialog() {
        _state.update { current ->
            current.copy(
                showCustomInstructionsDialog = true,
            )
        }
    }

    /**
     * Closes the dialog through the same alias, leaving the saved instructions untouched.
     */
    fun closeCustomInstructionsDialog() {
        _state.update { current ->
            current.copy(
                showCustomInstructionsDialog = false,
            )
        }
    }

    /**
     * Trims the text, then cuts it to CUSTOM_INSTRUCTION_MAX_LENGTH (200) characters, so a
     * 250-character input keeps its first 200. Saving blank text counts as clearing. The value is
     * kept in state only, and enqueueBackgroundDraft passes it to draft generation.
     */
    fun saveCustomInstructions(value: String) {
        val trimmed = value.trim().take(CUSTOM_INSTRUCTION_MAX_LENGTH)
        _state.update { current ->
            current.copy(
                customInstructionsPreferenceInput = trimmed,
                showCustomInstructionsDialog = false,
                statusMessage = if (trimmed.isBlank()) {
                    "Custom LLM instructions cleared."
                } else {
                    "Custom LLM instructions saved."
                },
            )
        }
    }

    /**
     * Same end state as saving blank text: empty instructions, dialog closed, cleared message.
     */
    fun clearCustomInstructions() {
        _state.update { current ->
            current.copy(
                customInstructionsPreferenceInput = "",
                showCustomInstructionsDialog = false,
                statusMessage = "Custom LLM instructions cleared.",
            )
        }
    }

    /**
     * Persists the mode first when a theme store exists, then sets themeMode through the
     * themeModePreference alias. Without a store the choice lasts only as long as this model.
     */
    fun setThemeMode(mode: String) {
        themePreferenceStore?.setThemeMode(mode)
        _state.update { current ->
            current.copy(themeModePreference = mode)
        }
    }

    /**
     * Blank input only posts a status message. Otherwise the trimmed text starts a background
     * draft.
     */
    fun startFromPastedText(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            _state.update {
                it.copy(
                    statusMessage = "No text provided.",
                )
            }
            return
        }

        enqueueBackgroundDraft(text = trimmed)
    }

    /**
     * Blank selections are dropped silently, unlike in startFromPastedText.
     */
    fun draftFromSelectedText(selectedText: String) {
        val text = selectedText.trim()
        if (text.isBlank()) return
        enqueueBackgroundDraft(text = text)
    }

    /**
     * The active request id is read before the state clears it. That lets the generator be told
     * which request to cancel (possibly null) and lets lastHandledDraftRequestId record it.
     * handleDraftSuccess and handleDraftFailure then ignore a late snapshot for that id. The
     * screen returns home with one empty card.
     */
    fun cancelDraftGeneration() {
        val current = _state.value
        val cancelledRequestId = current.activeDraftRequestId
        stopLoadingProgressSimulation()
        draftGeneration.cancelDraft(cancelledRequestId)
        _state.update {
            it.copy(
                isDraftingFromSelection = false,
                activeDraftRequestId = null,
                statusMessage = "Flashcard generation canceled.",
                generationProgressPercent = null,
                cards = listOf(CardState()),
                currentCardIndex = 0,
                currentScreen = AppScreen.HOME,
                lastHandledDraftRequestId = cancelledRequestId ?: it.lastHandledDraftRequestId,
            )
        }
    }

    // Steps the drafting progress indicator forward on a fixed schedule.
    private fun startLoadingProgressSimulation() {
        // The steps land at about 200, 750 and 1450 ms after the start, and each applies only
        // while a draft is still in progress. Any earlier simulation is cancelled first, so two
        // never interleave.
        loadingProgressJob?.cancel()
        loadingProgressJob = viewModelScope.launch {
            delay(200)
            _state.updateIfDrafting(LoadingStep.ANALYZING_TEXT)
            delay(550)
            _state.updateIfDrafting(LoadingStep.EXTRACTING_CONCEPTS)
            delay(700)
            _state.updateIfDrafting(LoadingStep.COMPOSING_CARDS)
        }
    }

    private fun stopLoadingProgressSimulation() {
        // Cancelling a null job does nothing, so stop is harmless when no simulation runs.
        loadingProgressJob?.cancel()
        loadingProgressJob = null
    }

    /**
     * hasPermission is the alias for hasAnkiPermission. A grant keeps whatever status was showing;
     * a denial replaces it.
     */
    fun onPermissionResult(granted: Boolean) {
        _state.update { current ->
            current.copy(
                hasPermission = granted,
                statusMessage = if (granted) current.statusMessage else "AnkiDroid permission denied."
            )
        }
    }

    /**
     * Checks installation and records it. addToAnki and addAllToAnki refuse to run while
     * isAnkiInstalled is false.
     */
    fun initialize() {
        val installed = anki.isInstalled()
        _state.update {
            it.copy(
                isAnkiInstalled = installed,
            )
        }
        if (!installed) {
            _state.update { current -> current.copy(statusMessage = "AnkiDroid is not installed.") }
        }
    }

    /**
     * Chooses the selected deck in this order: the stored preferred id, then a deck named Spanish
     * in any case, then the first deck, else null. With decks [French 1, Spanish 2] and no stored
     * id, 2 is selected. A media backfill is started afterwards.
     */
    fun loadDecks() {
        val decks = anki.listDecks()
        val preferredDeck = decks.firstOrNull { it.id == preferredDeckStore.get() }
            ?: decks.firstOrNull { it.name.equals("Spanish", ignoreCase = true) }

        _state.update {
            it.copy(
                decks = decks,
                selectedDeckId = preferredDeck?.id ?: decks.firstOrNull()?.id,
                statusMessage = if (decks.isEmpty()) "No decks found in AnkiDroid." else "",
            )
        }

        startBackgroundBackfill()
    }

    /**
     * Mirrors all Anki media in the background without progress, without any state change and with
     * the result ignored. It skips the throttle and running check that startMediaSync applies.
     */
    fun startBackgroundBackfill() {
        viewModelScope.launch {
            anki.mirrorAllAnkiMedia { _, _ -> }
        }
    }

    /**
     * Saves the choice so that loadDecks prefers this deck the next time.
     */
    fun selectDeck(deckId: Long) {
        preferredDeckStore.set(deckId)
        _state.update { it.copy(selectedDeckId = deckId) }
    }

    fun startReviewDeck(deckId: Long) {
        loadReviewDeck(deckId)
    }

    /**
     * Loads the next due card of a deck into a review session. Before the coroutine starts, the
     * deck is recorded as opened for recency sorting and its review queue is reset. The deck
     * looked up here may be null when the id is not in reviewDecks; the messages then fall back to
     * generic text.
     */
    private fun loadReviewDeck(deckId: Long) {
        val deckName = _state.value.reviewDecks.firstOrNull { it.id == deckId }
        reviewDeckRecency.markOpened(deckId)

        // Drop any queued review entries left over for this deck.
        anki.resetReviewQueue(deckId)

        viewModelScope.launch {
            logDebug("loadReviewDeck deckId=$deckId deckName=${deckName?.name}")
            // Clears the status, shows the loading state and clears any submit flag;
            // isSubmittingReview is the alias for isSubmittingReviewAnswer.
            _state.update {
                it.copy(
                    statusMessage = "",
                    isLoadingReviewCard = true,
                    isSubmittingReview = false,
                )
            }
            // A success holding null means nothing is due. The deck list is then refreshed,
            // waiting for Anki's counts to drop, and shown with a message. A card starts the
            // session through setReviewCard.
            anki.getNextReviewCard(deckId)
                .onSuccess { reviewCard ->
                    if (reviewCard == null) {
                        logDebug("loadReviewDeck deckId=$deckId -> no card returned")
                        val refreshedDecks = refreshReviewDecksAfterCompletion(deckId)
                        _state.update {
                            it.copy(
                                isLoadingReviewCard = false,
                                isSubmittingReview = false,
                                screen = AppScreen.REVIEW_DECKS,
                                reviewDecks = refreshedDecks,
                                reviewSession = null,
                                statusMessage = "No cards due in ${deckName?.name ?: "that deck"}.",
                            )
                        }
                    } else {
                        // The question text is cut to 80 characters in the log line.
                        logDebug("loadReviewDeck deckId=$deckId -> noteId=${reviewCard.noteId} ord=${reviewCard.cardOrd} q=${reviewCard.question.take(80)}")
                        setReviewCard(
                            deckId = deckId,
                            deckName = deckName?.name.orEmpty(),
                            reviewCard = reviewCard,
                        )
                    }
                }
                .onFailure { error ->
                    logError("loadReviewDeck deckId=$deckId failed", error)
                    // A failure keeps the current screen and shows the error, or a default text
                    // when the error has no message.
                    _state.update {
                        it.copy(
                            isLoadingReviewCard = false,
                            isSubmittingReview = false,
                            statusMessage = error.message ?: "Failed to load review card.",
                        )
                    }
                }
        }
    }

    /**
     * Only reveals the answer. With no session, reviewSession stays null.
     */
    fun showReviewAnswer() {
        _state.update {
            it.copy(
                reviewSession = it.reviewSession?.copy(
                    isAnswerVisible = true,
                )
            )
        }
    }

    /**
     * Answers the current review card optimistically. The call is ignored while a card loads or an
     * answer is in flight. The time sent is at least 500 ms, so answering 200 ms after the card
     * appeared reports 500. Sequence: peek the likely next card and show it at once, submit the
     * answer, then reconcile with Anki's real next card, or put the old card back on failure.
     */
    fun answerReviewCard(ease: Int) {
        val current = _state.value
        if (current.isLoadingReviewCard || current.isSubmittingReviewAnswer) {
            return
        }
        val session = current.reviewSession ?: return
        // The card on screen before answering is kept so that restoreReviewCardAfterAnswerFailure
        // can show it again.
        val previousCard = current.currentCard ?: return
        val timeTakenMillis = (System.currentTimeMillis() - session.cardStartedAtMillis).coerceAtLeast(500L)

        viewModelScope.launch {
            logDebug("answerReviewCard deckId=${session.deckId} noteId=${session.noteId} ord=${session.cardOrd} ease=$ease q=${session.question.take(80)}")
            _state.update {
                it.copy(
                    reviewError = "",
                    isSubmittingReviewAnswer = true
                )
            }
            // A failed peek is only logged. getOrNull turns it into null, which falls back to the
            // plain loading state below.
            val optimisticNextCard: ReviewCard? = anki.peekNextReviewCard(
                deckId = session.deckId,
                currentNoteId = session.noteId,
                currentCardOrd = session.cardOrd
            ).onFailure {
                logError(
                    "answerReviewCard failed to peek next card deckId=${session.deckId} noteId=${session.noteId} ord=${session.cardOrd}",
                    it
                )
            }.getOrNull()

            // Show the next card right away while the answer is still being submitted.
            if (optimisticNextCard != null) {
                logDebug("answerReviewCard deckId=${session.deckId} showing optimistic next card noteId=${optimisticNextCard.noteId} ord=${optimisticNextCard.cardOrd}")
                // isSubmittingReviewAnswer stays true on the optimistic card, so a second answer
                // is blocked until the submission completes.
                setReviewCard(
                    deckId = session.deckId,
                    deckName = session.deckName,
                    reviewCard = optimisticNextCard,
                    isSubmittingReviewAnswer = true
                )
            } else {
                // Without a peeked card the screen shows loading until reconciliation provides the
                // next card.
                _state.update {
                    it.copy(isLoadingReviewCard = true)
                }
            }

            // Submits with the ids of the answered card held in session, not those of the
            // optimistic card now on screen.
            anki.answerReviewCard(
                noteId = session.noteId,
                cardOrd = session.cardOrd,
                ease = ease,
                timeTakenMillis = timeTakenMillis
            ).onSuccess {
                // reconcileReviewCardAfterAnswer receives the peeked card so it can tell whether
                // the screen already shows the right next card.
                reconcileReviewCardAfterAnswer(session, previousCard, optimisticNextCard)
            }.onFailure { error ->
                logError(
                    "answerReviewCard failed deckId=${session.deckId} noteId=${session.noteId} ord=${session.cardOrd} ease=$ease",
                    error
                )
                restoreReviewCardAfterAnswerFailure(
                    previousSession = session,
                    previousCard = previousCard,
                    message = error.message ?: "Failed to answer review card."
                )
            }
        }
    }

    /**
     * Deletes the note of the card under review (deleteReviewCard receives only noteId), forgets
     * the images cached for that card and loads the next due card of the same deck.
     */
    fun deleteCurrentReviewCard() {
        val session = _state.value.reviewSession ?: return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    reviewError = "",
                    isDeletingReviewCard = true
                )
            }
            anki.deleteReviewCard(session.noteId).onSuccess {
                reviewImageUrlsByCard.remove(session.noteId to session.cardOrd)
                _state.update {
                    it.copy(isDeletingReviewCard = false)
                }
                // loadReviewDeck also resets the deck's queue and marks the deck as opened again.
                loadReviewDeck(session.deckId)
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        reviewError = error.message ?: "Failed to delete card.",
                        isDeletingReviewCard = false
                    )
                }
            }
        }
    }

    /**
     * Saves edited text of the card under review; both sides must be non-blank after trimming. The
     * cached image URLs are cut down to retainedImageSources and shown on the card at once. The
     * text is then written to Anki and the card reread.
     */
    fun saveReviewCardText(front: String, back: String, retainedImageSources: List<String>) {
        val session = _state.value.reviewSession ?: return
        val trimmedFront = front.trim()
        val trimmedBack = back.trim()
        if (trimmedFront.isBlank() || trimmedBack.isBlank()) {
            _state.update { it.copy(statusMessage = "Please enter both Front and Back.") }
            return
        }
        val key = session.noteId to session.cardOrd
        // Keep only the image URLs that are still referenced by the edited text.
        reviewImageUrlsByCard[key]?.let { existing ->
            reviewImageUrlsByCard[key] = LinkedHashSet(existing.filter { it in retainedImageSources })
        }
        // setReviewCard places the reviewed card at index 0, so this update writes there.
        _state.update { state ->
            state.copy(
                cards = state.cards.toMutableList().also { cards ->
                    if (cards.isNotEmpty()) {
                        cards[0] = cards[0].copy(selectedImageUrls = reviewImageUrlsByCard[key].orEmpty().toList())
                    }
                }
            )
        }

        // isUpdatingReviewCard is the alias for isSavingReviewText.
        viewModelScope.launch {
            _state.update { it.copy(statusMessage = "", isUpdatingReviewCard = true) }
            anki.updateReviewCardText(
                noteId = session.noteId,
                frontText = trimmedFront,
                backText = trimmedBack,
                retainedImageSources = retainedImageSources
            ).fold(
                onSuccess = {
                    anki.getReviewCard(
                        noteId = session.noteId,
                        cardOrd = session.cardOrd,
                        buttonCount = session.buttonCount,
                        nextReviewTimes = session.nextReviewTimes
                    ).onSuccess { card ->
                        if (card == null) {
                            // If the reread finds no card, the text is still saved; only the view
                            // keeps the old text.
                            _state.update {
                                it.copy(
                                    statusMessage = "Card text updated, but could not refresh the card view.",
                                    isUpdatingReviewCard = false
                                )
                            }
                        } else {
                            // After a successful reread the cache entry is dropped, and the card
                            // shows Anki's question and answer with an empty image list, while the
                            // session takes Anki's HTML and media files.
                            _state.update { state ->
                                reviewImageUrlsByCard.remove(session.noteId to session.cardOrd)
                                val cards = state.cards.toMutableList()
                                if (cards.isNotEmpty()) {
                                    val current = cards[0]
                                    cards[0] = current.copy(
                                        front = card.question,
                                        back = card.answer,
                                        selectedImageUrls = emptyList()
                                    )
                                }
                                state.copy(
                                    cards = cards,
                                    statusMessage = "Card text updated.",
                                    reviewSession = state.reviewSession?.copy(
                                        question = card.question,
                                        answer = card.answer,
                                        questionHtml = card.questionHtml,
                                        answerHtml = card.answerHtml,
                                        mediaFiles = card.mediaFiles,
                                        isAnswerVisible = true
                                    ),
                                    isUpdatingReviewCard = false
                                )
                            }
                        }
                    }
                },
                onFailure = {
                    _state.update { state ->
                        state.copy(
                            statusMessage = it.message ?: "Failed to update card text.",
                            isUpdatingReviewCard = false
                        )
                    }
                }
            )
        }
    }

    /**
     * Removes every copy of url from the current card's images; a URL that is not there changes
     * nothing.
     */
    fun removeImage(url: String) {
        _state.update {
            val cards = it.cards.toMutableList()
            if (cards.isNotEmpty()) {
                val currentIndex = it.currentCardIndex
                val current = cards[currentIndex]
                cards[currentIndex] = current.copy(selectedImageUrls = current.selectedImageUrls.filterNot { candidate -> candidate == url })
            }
            it.copy(cards = cards)
        }
    }

    /**
     * Clears the audio URL on the card only; nothing is sent to Anki here.
     */
    fun removeAudio() {
        _state.update {
            val cards = it.cards.toMutableList()
            if (cards.isNotEmpty()) {
                val currentIndex = it.currentCardIndex
                val current = cards[currentIndex]
                cards[currentIndex] = current.copy(audioUrl = null)
            }
            it.copy(cards = cards)
        }
    }

    /**
     * Starts an image search seeded by queryOverride, or by the current card's front when the
     * override is null or blank. When both are blank only a status message is posted. Does nothing
     * without a current card.
     */
    fun openImageSearch(queryOverride: String? = null) {
        val currentCard = _state.value.currentCard ?: return
        val seedQuery = queryOverride?.trim().orEmpty().ifBlank { currentCard.front.trim() }
        if (seedQuery.isBlank()) {
            _state.update { it.copy(statusMessage = "Please enter Front text first.") }
            return
        }
        // Opens the picker with results, selection and error cleared before the first page loads.
        _state.update { it.resetImageSearch(seedQuery) }
        loadMoreImageSearch(reset = true)
    }

    fun closeImageSearch() {
        _state.update {
            it.copy(isImageSearchOpen = false)
        }
    }

    /**
     * Toggles selection of one result by its id.
     */
    fun toggleSearchImage(itemId: String) {
        _state.update {
            val next = it.imageSearchSelectedIds.toMutableSet()
            if (itemId in next) next.remove(itemId) else next.add(itemId)
            it.copy(imageSearchSelectedIds = next)
        }
    }

    /**
     * Stores the query as typed; trimming happens only when a search runs.
     */
    fun updateImageSearchQuery(query: String) {
        _state.update { it.copy(imageSearchQuery = query) }
    }

    /**
     * A blank query clears results, selection, cursor and hasMore and shows an error instead of
     * searching. Otherwise the trimmed query is stored, the selection cleared and page one
     * fetched.
     */
    fun searchImagesWithCurrentQuery() {
        val q = _state.value.imageSearchQuery.trim()
        if (q.isBlank()) {
            _state.update {
                it.copy(
                    imageSearchItems = emptyList(),
                    imageSearchSelectedIds = emptySet(),
                    imageSearchCursor = null,
                    imageSearchHasMore = false,
                    imageSearchError = "Enter a search term.",
                )
            }
            return
        }
        _state.update { it.copy(imageSearchQuery = q, imageSearchSelectedIds = emptySet()) }
        loadMoreImageSearch(reset = true)
    }

    /**
     * Fetches one page of 24 results. It is skipped while a page is loading and, unless reset is
     * set, once the last page has arrived. reset starts over from the first page with no cursor.
     */
    fun loadMoreImageSearch(reset: Boolean = false) {
        val current = _state.value
        if (current.imageSearchLoading) return
        if (!reset && !current.imageSearchHasMore) return

        viewModelScope.launch {
            _state.update {
                it.copy(
                    imageSearchLoading = true,
                    imageSearchError = null,
                    imageSearchItems = if (reset) emptyList() else it.imageSearchItems,
                    imageSearchCursor = if (reset) null else it.imageSearchCursor,
                    imageSearchHasMore = if (reset) true else it.imageSearchHasMore,
                )
            }

            // Query and cursor are read after the loading update, so a reset request always sends
            // a null cursor.
            val latest = _state.value
            val result = backend.searchImages(
                query = latest.imageSearchQuery,
                limit = 24,
                cursor = if (reset) null else latest.imageSearchCursor,
            )
            // Results are merged by id: with a, b already listed and a page of a, c, the list
            // becomes a, b, c. A null nextCursor marks the last page. An empty merged list shows
            // No images found.
            result.onSuccess { response ->
                _state.update { s ->
                    // Append only results whose id has not been listed yet.
                    val merged = if (reset) emptyList() else s.imageSearchItems
                    val seen = merged.map { it.id }.toMutableSet()
                    val appended = ArrayList(merged)
                    for (item in response.items) {
                        if (seen.add(item.id)) appended += item
                    }
                    s.copy(
                        imageSearchLoading = false,
                        imageSearchItems = appended,
                        imageSearchCursor = response.nextCursor,
                        imageSearchHasMore = response.nextCursor != null,
                        imageSearchError = if (appended.isEmpty()) "No images found." else null,
                    )
                }
            }.onFailure { err ->
                _state.update {
                    // A failure keeps whatever items, cursor and hasMore are set, so loading the
                    // next page can be tried again.
                    it.copy(
                        imageSearchLoading = false,
                        imageSearchError = err.message ?: "Failed to search images.",
                    )
                }
            }
        }
    }

    /**
     * Imports the selected results one after another through the backend and adds the returned
     * URLs to the current card. Each import uses fullUrl, or thumbUrl when fullUrl is blank.
     * Failed imports are skipped, and the final message counts only successes: 3 selected and 2
     * imported gives Added 2 image(s).
     */
    fun addSelectedInternetImages() {
        val state = _state.value
        val selectedSet = state.imageSearchSelectedIds
        val selected = state.imageSearchItems
            .filter { it.id in selectedSet }
        if (selected.isEmpty()) {
            _state.update { it.copy(message = "Select at least one image.") }
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(importingImageSearch = true) }
            val imported = mutableListOf<String>()
            for (item in selected) {
                val source = item.fullUrl.ifBlank { item.thumbUrl }
                val importResult = backend.importImage(source)
                importResult.onSuccess { url -> imported += url }
            }

            // importingImageSearch and imageSearchDialog are aliases that clear
            // isImportingSearchImages and close the picker.
            _state.update { s ->
                val cards = s.cards.toMutableList()
                if (cards.isNotEmpty()) {
                    val idx = s.currentCardIndex
                    val current = cards[idx]
                    cards[idx] = current.copy(
                        selectedImageUrls = appendDistinctUrls(current.selectedImageUrls, imported),
                    )
                }
                s.copy(
                    importingImageSearch = false,
                    cards = cards,
                    message = if (imported.isEmpty()) "Could not import selected images." else "Added ${imported.size} image(s).",
                    imageSearchDialog = false,
                )
            }
            // In a review session the imported URLs are also written to the Anki note.
            persistReviewImagesIfNeeded(imported)
        }
    }

    /**
     * Opens the image prompt dialog for the current card and fills it with a visual description
     * from the backend. Front and back must both be non-blank. If the backend call fails, the
     * buildImagePrompt template text is used instead.
     */
    fun openImagePromptDialog() {
        val s = _state.value
        val card = s.currentCard ?: return
        val front = card.front.trim()
        val back  = card.back.trim()
        if (front.isBlank() || back.isBlank()) {
            _state.update { it.copy(error = "Add Front and Back first.") }
            return
        }
        // The dialog remembers the card it was opened for through imagePromptCardIndex, so
        // generation later targets that card.
        _state.update {
            it.copy(
                message              = "",
                imagePromptDialog    = true,
                imagePromptText      = "",
                imagePromptLoading   = true,
                imagePromptCardIndex = it.currentCardIndex,
            )
        }
        viewModelScope.launch {
            val result = backend.generateMnemonic(front, back, "visual")
            val text = result.getOrNull() ?: buildImagePrompt(front, back)
            _state.update { it.copy(imagePromptLoading = false, imagePromptText = text) }
        }
    }

    /**
     * toastMessage is a field of the data class itself; null clears it.
     */
    fun consumeToastMessage() {
        _state.update { it.copy(toastMessage = null) }
    }

    /**
     * Closes the dialog and clears its text, target card and loading flag.
     */
    fun closeImagePromptDialog() {
        _state.update {
            it.copy(
                isImagePromptDialogVisible = false,
                imagePromptDialogCardIndex = null,
                imagePromptDialogText = "",
                isImagePromptDialogLoading = false
            )
        }
    }

    fun updateImagePromptDialogText(value: String) {
        _state.update { it.copy(imagePromptDialogText = value) }
    }

    /**
     * Generates an AI image from the dialog prompt. The target is the card the dialog was opened
     * for, or the current card when none is recorded, and it is read before the dialog state is
     * cleared below. A blank prompt leaves the dialog open with a message.
     */
    fun generateAiImageFromDialog() {
        val snapshot = _state.value
        val targetIndex = snapshot.imagePromptDialogCardIndex ?: snapshot.currentCardIndex
        val prompt = snapshot.imagePromptDialogText.trim()
        if (prompt.isBlank()) {
            _state.update { it.copy(message = "Please enter a prompt to generate the image.") }
            return
        }

        _state.update {
            it.copy(
                message = "",
                isImagePromptDialogVisible = false,
                imagePromptDialogText = "",
                imagePromptDialogCardIndex = null
            )
        }

        viewModelScope.launch {
            _state.update { current ->
                val cards = current.cards.toMutableList()
                // The target index is checked again, because cards may have been removed since.
                if (targetIndex in cards.indices) {
                    cards[targetIndex] = cards[targetIndex].copy(isGeneratingAiImage = true)
                }
                current.copy(
                    cards = cards,
                    message = ""
                )
            }
            // The card's isGeneratingAiImage flag stays set until one of the two branches below
            // clears it.
            val result = backend.generateAiImage(prompt)
            result.onSuccess { imageUrl ->
                _state.update { current ->
                    val cards = current.cards.toMutableList()
                    // The image goes to the same target card even if another card became current
                    // meanwhile; appendDistinctUrls skips a URL the card already has.
                    if (targetIndex in cards.indices) {
                        cards[targetIndex] = cards[targetIndex].copy(
                            selectedImageUrls = appendDistinctUrls(
                                cards[targetIndex].selectedImageUrls,
                                listOf(imageUrl)
                            ),
                            isGeneratingAiImage = false
                        )
                    }
                    current.copy(cards = cards)
                }
                // In a review session the image is also written to the Anki note.
                persistReviewImagesIfNeeded(listOf(imageUrl))
            }.onFailure { err ->
                _state.update { current ->
                    val cards = current.cards.toMutableList()
                    if (targetIndex in cards.indices) {
                        cards[targetIndex] = cards[targetIndex].copy(isGeneratingAiImage = false)
                    }
                    current.copy(
                        cards = cards,
                        message = err.message ?: "Failed to generate image."
                    )
                }
            }
        }
    }

    /**
     * Generates speech for the current card's trimmed back text. Unlike generateAiImageFromDialog,
     * the index is read afresh in every update, so the audio lands on whichever card is current
     * when the request finishes.
     */
    fun generateAudio() {
        val backTextRaw = _state.value.currentCard?.back ?: return
        val backText = backTextRaw.trim()
        if (backText.isBlank()) {
            _state.update { it.copy(message = "Please enter Back text first.") }
            return
        }

        viewModelScope.launch {
            _state.update { current ->
                val cards = current.cards.toMutableList()
                val index = current.currentCardIndex
                if (index in cards.indices) {
                    cards[index] = cards[index].copy(isGeneratingAudio = true)
                }
                current.copy(
                    cards = cards,
                    message = ""
                )
            }
            backend.generateTts(backText).onSuccess { audioUrl ->
                _state.update { current ->
                    val cards = current.cards.toMutableList()
                    val index = current.currentCardIndex
                    if (index in cards.indices) {
                        cards[index] = cards[index].copy(
                            audioUrl = audioUrl,
                            isGeneratingAudio = false
                        )
                    }
                    current.copy(cards = cards)
                }
                // Only in a review session is the audio also appended to the Anki note.
                persistReviewAudioIfNeeded(audioUrl)
            }.onFailure { err ->
                _state.update { current ->
                    val cards = current.cards.toMutableList()
                    val index = current.currentCardIndex
                    if (index in cards.indices) {
                        cards[index] = cards[index].copy(isGeneratingAudio = false)
                    }
                    current.copy(
                        cards = cards,
                        message = err.message ?: "Failed to generate audio."
                    )
                }
            }
        }
    }

    /**
     * isDrawDialogVisible is an alias that ends up in isDrawDialogOpen.
     */
    fun openDrawDialog() {
        _state.update { it.copy(isDrawDialogVisible = true) }
    }

    fun closeDrawDialog() {
        _state.update { it.copy(isDrawDialogVisible = false) }
    }

    /**
     * Uploads image bytes to the backend and appends the resulting URL to
     * the current card's `selectedImageUrls`.
     */
    fun uploadDrawing(pngBytes: ByteArray) {
        // isDrawingPadOpen is the alias that closes the draw dialog. It closes only after a
        // successful upload, so after a failure the dialog stays open.
        viewModelScope.launch {
            _state.update { it.copy(statusMessage = "", isUploadingDrawing = true) }
            val result = backend.uploadPng(pngBytes)
            result.onSuccess { url ->
                _state.update { s ->
                    val cards = s.cards.toMutableList()
                    val i = s.currentCardIndex
                    if (i in cards.indices) {
                        cards[i] = cards[i].copy(
                            selectedImageUrls = appendDistinctUrls(
                                cards[i].selectedImageUrls,
                                listOf(url),
                            ),
                        )
                    }
                    s.copy(
                        cards = cards,
                        isDrawingPadOpen = false,
                        isUploadingDrawing = false,
                    )
                }
                persistReviewImagesIfNeeded(listOf(url))
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        statusMessage = e.message ?: "Failed to upload drawing.",
                        isUploadingDrawing = false,
                    )
                }
            }
        }
    }

    /**
     * Uploads phone image bytes labelled image/jpeg and adds the returned URL to the current card.
     * isUploadingPhoneImage is the alias for isImportingPhoneImage.
     */
    fun uploadPhoneImage(imageBytes: ByteArray) {
        viewModelScope.launch {
            _state.update { it.copy(statusMessage = "", isUploadingPhoneImage = true) }
            val result = backend.uploadImage(imageBytes, "image/jpeg")
            result.onSuccess { url ->
                _state.update { s ->
                    val cards = s.cards.toMutableList()
                    val i = s.currentCardIndex
                    if (i in cards.indices) {
                        cards[i] = cards[i].copy(
                            selectedImageUrls = appendDistinctUrls(
                                cards[i].selectedImageUrls,
                                listOf(url),
                            ),
                        )
                    }
                    s.copy(
                        cards = cards,
                        statusMessage = "Added image from phone.",
                        isUploadingPhoneImage = false,
                    )
                }
                persistReviewImagesIfNeeded(listOf(url))
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        statusMessage = e.message ?: "Failed to import image from phone.",
                        isUploadingPhoneImage = false,
                    )
                }
            }
        }
    }

    /**
     * Generates a new mnemonic for the current card from its trimmed front and back, steering away
     * from earlier entries in its history. Both sides must be non-blank. The inputs are captured
     * before the request, and the result is applied to the card that is current when it arrives.
     */
    fun addMnemonic() {
        val currentState = _state.value
        val card = currentState.currentCard ?: return
        val front = card.front.trim()
        val sourceBack = card.back.trim()
        val existingMnemonics = card.mnemonicHistory

        if (front.isNotBlank() && sourceBack.isNotBlank()) {
            viewModelScope.launch {
                _state.update { s ->
                    val cards = s.cards.toMutableList()
                    val i = s.currentCardIndex
                    if (i in cards.indices) {
                        cards[i] = cards[i].copy(isGeneratingMnemonic = true)
                    }
                    s.copy(cards = cards, statusMessage = "")
                }

                // requestMnemonic already returns normalized text, and a blank result is reported
                // as a failure to generate.
                requestMnemonic(front, sourceBack, existingMnemonics)
                    .onSuccess { normalizedMnemonic ->
                        if (normalizedMnemonic.isBlank()) {
                            _state.update { s ->
                                val cards = s.cards.toMutableList()
                                val i = s.currentCardIndex
                                if (i in cards.indices) {
                                    cards[i] = cards[i].copy(isGeneratingMnemonic = false)
                                }
                                s.copy(cards = cards, statusMessage = "Could not generate memory aid.")
                            }
                            // return@launch leaves only this coroutine, so the success handling
                            // ends here.
                            return@launch
                        }
                        // Appends the text to the history and selects it; no review card is
                        // refreshed, since refreshedReviewCard is null.
                        applyGeneratedMnemonic(normalizedMnemonic, null, "Memory aid generated.")
                    }
                    .onFailure { e ->
                        _state.update { s ->
                            val cards = s.cards.toMutableList()
                            val i = s.currentCardIndex
                            if (i in cards.indices) {
                                cards[i] = cards[i].copy(isGeneratingMnemonic = false)
                            }
                            s.copy(cards = cards, statusMessage = e.message ?: "Failed to generate memory aid.")
                        }
                    }
            }
        } else {
            _state.update {
                it.copy(statusMessage = "Please enter Front and Back first.")
            }
        }
    }

    /**
     * Puts the selected mnemonic in front of the back text. A missing mnemonic, or one already
     * contained in the back, is rejected with a message. In the composer this is a local edit; in
     * a review session it is written to the Anki note and the card is reread. Other screens do
     * nothing.
     */
    fun addCurrentMnemonicToBack() {
        val snapshot = _state.value
        val card = snapshot.currentCard ?: return
        val mnemonic = card.currentMnemonic?.trim().orEmpty()
        if (mnemonic.isBlank()) {
            _state.update { it.copy(statusMessage = "Generate a memory aid first.") }
            return
        }
        if (isCurrentMnemonicAppliedToBack(card)) {
            _state.update { it.copy(statusMessage = "Memory aid is already on the back of the card.") }
            return
        }

        when (snapshot.currentScreen) {
            AppScreen.COMPOSER -> {
                _state.update { state ->
                    val updatedCards = state.cards.toMutableList()
                    val cardIndex = state.currentCardIndex
                    if (cardIndex in updatedCards.indices) {
                        val existingCard = updatedCards[cardIndex]
                        // A blank back becomes the mnemonic alone. Otherwise the result is the
                        // mnemonic, a blank line, then the old back.
                        val newBack = if (existingCard.back.isBlank()) {
                            mnemonic
                        } else {
                            "$mnemonic\n\n${existingCard.back}"
                        }
                        updatedCards[cardIndex] = existingCard.copy(back = newBack)
                    }
                    state.copy(
                        cards = updatedCards,
                        statusMessage = "Memory aid added to back.",
                    )
                }
            }

            AppScreen.REVIEW_SESSION -> {
                val session = snapshot.reviewSession ?: return
                viewModelScope.launch {
                    // Clear the status and mark the save as in progress.
                    _state.update { it.copy(statusMessage = "", isSavingMnemonic = true) }
                    // Anki prepends the text to the note's back; isSavingMnemonic, the alias for
                    // isSavingReviewMnemonic, stays true until one of the outcomes below.
                    val result = anki.prependMemoryAidToBack(
                        noteId = session.noteId,
                        memoryAidText = mnemonic,
                    )
                    result.onSuccess {
                        // The fallback rebuilds the card locally with the mnemonic prepended to
                        // both the plain and the HTML answer. It is used when the reread returns
                        // null or fails, so the view still shows the change.
                        val fallbackUpdatedCard = buildReviewCardWithPrependedMnemonic(session, mnemonic)
                        anki.getReviewCard(
                            noteId = session.noteId,
                            cardOrd = session.cardOrd,
                            buttonCount = session.buttonCount,
                            nextReviewTimes = session.nextReviewTimes,
                        )
                            .onSuccess { refreshedReviewCard ->
                                updateReviewCardAfterMnemonicPersist(
                                    refreshedReviewCard ?: fallbackUpdatedCard,
                                    "Memory aid added to back of card.",
                                )
                            }
                            .onFailure {
                                updateReviewCardAfterMnemonicPersist(fallbackUpdatedCard, "Memory aid added to back of card.")
                            }
                    }
                    // A failed write only reports the error and ends the saving state; the card
                    // view is left as it was.
                    result.onFailure { throwable ->
                        _state.update { state ->
                            state.copy(
                                statusMessage = throwable.message ?: "Failed to save memory aid to Anki.",
                                isSavingMnemonic = false,
                            )
                        }
                    }
                }
            }

            else -> Unit
        }
    }

    /**
     * Empties the history and sets the index to -1, meaning no entry is selected, the same lower
     * bound that toCardState allows.
     */
    fun clearMnemonic() {
        _state.update { state ->
            val cards = state.cards.toMutableList()
            val index = state.currentCardIndex
            if (index in cards.indices) {
                cards[index] = cards[index].copy(mnemonicHistory = emptyList(), mnemonicHistoryIndex = -1)
            }
            state.copy(cards = cards, statusMessage = "Memory aid cleared.")
        }
    }

    /**
     * Same as addMnemonic. The history is kept, so the new mnemonic is compared against all
     * earlier ones.
     */
    fun refreshMnemonic() {
        addMnemonic()
    }

    /**
     * Moves back one entry; at 0 or -1 nothing changes.
     */
    fun showPreviousMnemonic() {
        _state.update { state ->
            val cards = state.cards.toMutableList()
            val index = state.currentCardIndex
            if (index in cards.indices) {
                val current = cards[index]
                if (current.mnemonicHistoryIndex > 0) {
                    cards[index] = current.copy(mnemonicHistoryIndex = current.mnemonicHistoryIndex - 1)
                }
            }
            state.copy(cards = cards)
        }
    }

    /**
     * Moves forward while a later entry exists: with 3 entries (lastIndex 2), index 0 goes to 1, 1
     * goes to 2, and 2 stays. -1 is outside 0 until lastIndex, so an empty or cleared history
     * never advances.
     */
    fun showNextMnemonic() {
        _state.update { state ->
            val cards = state.cards.toMutableList()
            val index = state.currentCardIndex
            if (index in cards.indices) {
                val current = cards[index]
                if (current.mnemonicHistoryIndex in 0 until current.mnemonicHistory.lastIndex) {
                    cards[index] = current.copy(mnemonicHistoryIndex = current.mnemonicHistoryIndex + 1)
                }
            }
            state.copy(cards = cards)
        }
    }

    /**
     * Ends the phone-image busy state with the given message.
     */
    fun onPhoneImageImportError(message: String) {
        _state.update { it.copy(statusMessage = message, isImportingPhoneImage = false) }
    }

    /**
     * Adds the current card to the selected deck. The checks run in order: a current card exists,
     * AnkiDroid is installed, permission is granted, front and composed back are non-blank, and a
     * deck is chosen. The first failing check sets a message. The back sent comes from
     * composeBackForAnki, so a selected mnemonic that is not yet in the back is prepended.
     */
    fun addToAnki() {
        val current = _state.value
        val card = current.currentCard ?: return
        val front = card.front.trim()
        val back = composeBackForAnki(card)

        if (!current.isAnkiInstalled) {
            _state.update { it.copy(statusMessage = "AnkiDroid is not installed.") }
            return
        }

        if (!current.hasAnkiPermission) {
            _state.update { it.copy(statusMessage = "AnkiDroid permission is required.") }
            return
        }

        if (front.isBlank() || back.isBlank()) {
            _state.update { it.copy(statusMessage = "Please enter both Front and Back.") }
            return
        }

        val deckId = current.selectedDeckId
        if (deckId == null) {
            _state.update { it.copy(statusMessage = "Please choose a deck.") }
            return
        }

        viewModelScope.launch {
            // Show loading state
            _state.update { s ->
                val cards = s.cards.toMutableList()
                val idx = s.currentCardIndex
                if (idx in cards.indices) cards[idx] = cards[idx].copy(isAddingToAnki = true)
                s.copy(cards = cards, statusMessage = "")
            }

            // Sends the card as it was captured at the call, so later edits are not included.
            val result = anki.addCard(front, back, deckId, card.selectedImageUrls, card.audioUrl)

            result.onSuccess {
                // The deck name falls back to selected deck when the id is no longer in decks.
                val deckName = _state.value.decks.firstOrNull { it.id == deckId }?.name ?: "selected deck"
                _state.update { s ->
                    val idx = s.currentCardIndex
                    
                    // On the composer an added card leaves the list, unless it is the only card,
                    // which is reset to a blank card instead. With 3 cards and current 2 added, 2
                    // cards remain and current becomes 1. On other screens the card stays and is
                    // marked addedToAnki.
                    if (s.currentScreen == AppScreen.COMPOSER) {
                        // Composer screen - remove the card from the list
                        val cards = s.cards.toMutableList()
                        if (cards.size > 1 && idx in cards.indices) {
                            cards.removeAt(idx)
                            val nextIndex = idx.coerceAtMost(cards.lastIndex)
                            s.copy(
                                cards = cards,
                                currentCardIndex = nextIndex,
                                statusMessage = if (cards.isEmpty()) {
                                    "Card added to $deckName!"
                                } else {
                                    "Card added to $deckName! ${cards.size} card(s) remaining."
                                },
                            )
                        } else {
                            // Last card - reset the form
                            val clearedCards = s.cards.toMutableList()
                            // A fresh CardState also clears isAddingToAnki for that slot.
                            if (idx in clearedCards.indices) clearedCards[idx] = CardState()
                            s.copy(
                                cards = clearedCards,
                                statusMessage = "Card added to $deckName! Add another card below.",
                            )
                        }
                    } else {
                        // Other screens - just mark as added
                        val cards = s.cards.toMutableList()
                        if (idx in cards.indices) cards[idx] = cards[idx].copy(isAddingToAnki = false, addedToAnki = true)
                        val allAdded = cards.all { it.addedToAnki }
                        s.copy(
                            cards = cards,
                            statusMessage = if (allAdded) {
                                "All ${cards.size} card(s) added to $deckName deck!"
                            } else {
                                // remaining counts every card not yet marked added, blank ones
                                // included.
                                val remaining = cards.count { !it.addedToAnki }
                                "Card added to $deckName deck. $remaining remaining."
                            },
                        )
                    }
                }
            }.onFailure { err ->
                _state.update { s ->
                    val cards = s.cards.toMutableList()
                    val idx = s.currentCardIndex
                    // A failure only clears the card's adding flag and shows the error.
                    if (idx in cards.indices) cards[idx] = cards[idx].copy(isAddingToAnki = false)
                    s.copy(
                        cards = cards,
                        statusMessage = err.message ?: "Failed to add card to AnkiDroid.",
                    )
                }
            }
        }
    }

    /**
     * Adds every eligible card at once. A card is eligible when it is not yet added and its front
     * and composed back are both non-blank. The installation, permission and deck checks are the
     * same as in addToAnki, but no current card is required.
     */
    fun addAllToAnki() {
        val current = _state.value

        if (!current.isAnkiInstalled) {
            _state.update { it.copy(statusMessage = "AnkiDroid is not installed.") }
            return
        }

        if (!current.hasAnkiPermission) {
            _state.update { it.copy(statusMessage = "AnkiDroid permission is required.") }
            return
        }

        val deckId = current.selectedDeckId
        if (deckId == null) {
            _state.update { it.copy(statusMessage = "Please choose a deck.") }
            return
        }

        val unaddedCards =
            current.cards
                .withIndex()
                .filter {
                    !it.value.addedToAnki && it.value.front.isNotBlank() && composeBackForAnki(it.value).isNotBlank()
                }

        if (unaddedCards.isEmpty()) {
            _state.update { it.copy(statusMessage = "No cards to add.") }
            return
        }

        // isAddingAll is the alias for isAddingAllToAnki; it stays true until the summary update
        // below.
        _state.update { it.copy(isAddingAll = true, statusMessage = "Adding all cards...") }

        viewModelScope.launch {
            val handler = CoroutineExceptionHandler { _, _ -> }

            // supervisorScope keeps a failing child from cancelling its siblings.
            supervisorScope {
                val results =
                    unaddedCards.map { (index, card) ->
                        val back = composeBackForAnki(card)
                        // Each child yields its card index on success or null on failure, so the
                        // results follow the order of unaddedCards.
                        async(handler) {
                            val result =
                                anki.addCard(
                                    card.front.trim(),
                                    back,
                                    deckId,
                                    card.selectedImageUrls,
                                    card.audioUrl,
                                )
                            result.fold(
                                onSuccess = { index },
                                onFailure = { null },
                            )
                        }
                    }

                val successIndices = results.awaitAll()
                val successCount = successIndices.count { it != null }
                // With 5 eligible cards and 3 successes, successCount is 3 and failCount is 2.
                val failCount = unaddedCards.size - successCount

                // Mark successful cards as added
                _state.update { s ->
                    val updatedCards =
                        s.cards.toMutableList().also { list ->
                            successIndices.forEachIndexed { _, successIndex ->
                                if (successIndex != null && successIndex in list.indices) {
                                    // The indices were taken from the list at the start; the
                                    // bounds check only guards against a list that is now shorter.
                                    list[successIndex] = list[successIndex].copy(addedToAnki = true)
                                }
                            }
                        }
                    val allAdded = updatedCards.all { it.addedToAnki }
                    val deckName = s.decks.firstOrNull { it.id == deckId }?.name ?: "selected deck"
                    val remaining = updatedCards.count { !it.addedToAnki }
                    // The three messages cover all cards added with no failures, some failures,
                    // and all eligible cards added while blank cards remain. With 4 cards, 3 added
                    // and 1 blank, the third message shows 1 remaining.
                    s.copy(
                        cards = updatedCards,
                        isAddingAll = false,
                        statusMessage =
                            if (allAdded && failCount == 0) {
                                "All ${updatedCards.size} card(s) added to $deckName deck!"
                            } else if (failCount > 0) {
                                "Added $successCount card(s) to $deckName. $failCount failed, $remaining remaining."
                            } else {
                                "Added $successCount card(s) to $deckName. $remaining remaining."
                            },
                    )
                }
            }
        }
    }

    /**
     * Enqueues the text together with the custom instructions, then shows an empty composer at the
     * first loading step. batchRequestId is the alias for activeDraftRequestId, which
     * handleDraftSuccess uses to drop snapshots of other requests.
     */
    private fun enqueueBackgroundDraft(text: String) {
        val requestId = draftGeneration.enqueueDraft(text, _state.value.customInstructions)
        startLoadingProgressSimulation()
        _state.update { s ->
            s.copy(
                currentScreen = AppScreen.COMPOSER,
                // Clear previous card
                cards = listOf(CardState()),
                currentCardIndex = 0,
                isDraftingFromSelection = true,
                batchRequestId = requestId,
                loadingStep = LoadingStep.SENDING_TO_AI,
                statusMessage = "",
            )
        }
    }

    /**
     * Runs after a successful answer, and Anki's actual next card decides what stays on screen. If
     * nothing is due, it returns to the deck list after refreshing counts. If that card is the
     * optimistic card still shown, only the submitting flag is cleared; any other card replaces
     * the view. A failed lookup restores the answered card.
     */
    private suspend fun reconcileReviewCardAfterAnswer(
        previousSession: ReviewSessionState,
        previousCard: CardState,
        optimisticNextCard: ReviewCard?,
    ) {
        anki.getNextReviewCard(previousSession.deckId)
            .onSuccess { actualNextCard ->
                if (actualNextCard == null) {
                    val freshDecks = refreshReviewDecksAfterCompletion(previousSession.deckId)
                    _state.update {
                        it.copy(
                            screen = AppScreen.REVIEW_DECKS,
                            reviewDecks = freshDecks,
                            reviewSession = null,
                            snackbarLine1 = "No cards due in ${previousSession.deckName.ifBlank { "that deck" }}.",
                            isSubmittingReviewAnswer = false,
                            isLoadingReviewCard = false,
                        )
                    }
                    return
                }

                // The card already shown optimistically is still on screen and matches the one Anki returned.
                val currentSession = _state.value.reviewSession
                // All four checks must hold: the session on screen and the peeked card name the
                // same note and ord, and so do the peeked and actual cards. A null optimistic card
                // fails the first check.
                val optimisticIsCurrent = optimisticNextCard != null &&
                    currentSession?.noteId == optimisticNextCard.noteId &&
                    currentSession?.cardOrd == optimisticNextCard.cardOrd &&
                    optimisticNextCard.noteId == actualNextCard.noteId &&
                    optimisticNextCard.cardOrd == actualNextCard.cardOrd

                if (optimisticIsCurrent) {
                    logDebug(
                        "answerReviewCard deckId=${previousSession.deckId} confirmed optimistic next card noteId=${actualNextCard.noteId} ord=${actualNextCard.cardOrd}",
                    )
                    _state.update {
                        it.copy(
                            snackbarLine1 = "",
                            isSubmittingReviewAnswer = false,
                        )
                    }
                    return
                }

                // setReviewCard also resets isSubmittingReviewAnswer to false and restarts the
                // answer timer.
                setReviewCard(
                    deckId = previousSession.deckId,
                    deckName = previousSession.deckName,
                    reviewCard = actualNextCard,
                )
            }
            .onFailure { throwable ->
                logError(
                    "answerReviewCard reconciliation failed deckId=${previousSession.deckId} noteId=${previousSession.noteId} ord=${previousSession.cardOrd}",
                    throwable,
                )
                // The error text goes to snackbarLine1, which ends up in statusMessage.
                restoreReviewCardAfterAnswerFailure(
                    previousSession = previousSession,
                    previousCard = previousCard,
                    message = throwable.message ?: "Failed to load next review card.",
                )
            }
    }

    /**
     * Puts the answered card and its session back unchanged, including cardStartedAtMillis, so a
     * retried answer counts the time since the card first appeared.
     */
    private fun restoreReviewCardAfterAnswerFailure(
        previousSession: ReviewSessionState,
        previousCard: CardState,
        message: String,
    ) {
        _state.update {
            it.copy(
                screen = AppScreen.REVIEW_SESSION,
                cards = listOf(previousCard),
                currentIndex = 0,
                reviewSession = previousSession,
                snackbarLine1 = message,
                isSubmittingReviewAnswer = false,
                isLoadingReviewCard = false,
            )
        }
    }

    /**
     * Shows a review card as the only card in the list, with the images cached for that note and
     * ord, the answer hidden and the timer started now. isSubmittingReviewAnswer lets
     * answerReviewCard keep answers blocked while an optimistic card is shown.
     */
    private fun setReviewCard(
        deckId: Long,
        deckName: String,
        reviewCard: ReviewCard,
        isSubmittingReviewAnswer: Boolean = false,
    ) {
        // The cached URLs for this note and ord, or an empty list when there are none.
        val savedImageUrls = reviewImageUrlsByCard[reviewCard.noteId to reviewCard.cardOrd]?.toList().orEmpty()
        _state.update {
            it.copy(
                screen = AppScreen.REVIEW_SESSION,
                cards = listOf(
                    CardState(
                        front = reviewCard.question,
                        back = reviewCard.answer,
                        selectedImageUrls = savedImageUrls,
                    ),
                ),
                currentIndex = 0,
                snackbarLine1 = "",
                reviewSession = ReviewSessionState(
                    deckId = deckId,
                    deckName = deckName,
                    noteId = reviewCard.noteId,
                    cardOrd = reviewCard.cardOrd,
                    question = reviewCard.question,
                    answer = reviewCard.answer,
                    questionHtml = reviewCard.questionHtml,
                    answerHtml = reviewCard.answerHtml,
                    mediaFiles = reviewCard.mediaFiles,
                    buttonCount = reviewCard.buttonCount,
                    nextReviewTimes = reviewCard.nextReviewTimes,
                    isAnswerVisible = false,
                    cardStartedAtMillis = System.currentTimeMillis(),
                ),
                isSubmittingReviewAnswer = isSubmittingReviewAnswer,
                isLoadingReviewCard = false,
            )
        }
        // warmReviewCards runs in its own coroutine, so showing the card never waits for it.
        viewModelScope.launch {
            anki.warmReviewCards(deckId, reviewCard.noteId, reviewCard.cardOrd)
        }
    }

    /**
     * Read straight from the store, not from the editable state fields; without a store the value
     * is empty.
     */
    fun getAnkiWebUsername(): String = ankiWebCredentials?.username ?: ""

    fun getAnkiWebPassword(): String = ankiWebCredentials?.password ?: ""

    /**
     * Only an explicit true counts; a missing store gives false.
     */
    fun hasAnkiWebCredentials(): Boolean = ankiWebCredentials?.hasCredentials == true

    /**
     * showAnkiWebLogin is the alias for isAnkiWebLoginDialogOpen, and any old login error is
     * cleared.
     */
    fun openAnkiWebLogin() {
        _state.update { it.copy(showAnkiWebLogin = true, ankiWebLoginError = "") }
    }

    fun closeAnkiWebLogin() {
        _state.update { it.copy(showAnkiWebLogin = false, ankiWebLoginError = "") }
    }

    /**
     * Typed values stay in state only until saveAnkiWebCredentialsAndSync writes them to the
     * store.
     */
    fun updateAnkiWebUsername(value: String) {
        _state.update { it.copy(ankiWebUsername = value) }
    }

    fun updateAnkiWebPassword(value: String) {
        _state.update { it.copy(ankiWebPassword = value) }
    }

    /**
     * Saves the typed credentials into the store and starts a sync; nothing happens without a
     * credential store. The username is trimmed and the password kept as typed, but both must be
     * non-blank.
     */
    fun saveAnkiWebCredentialsAndSync() {
        val credentials = ankiWebCredentials ?: return
        val username = _state.value.ankiWebUsername.trim()
        val password = _state.value.ankiWebPassword
        if (username.isBlank() || password.isBlank()) {
            _state.update { it.copy(ankiWebLoginError = "Please enter your username and password.") }
            return
        }
        // The credentials are stored before the sync starts, because syncFromAnkiWeb reads them
        // from the store.
        credentials.username = username
        credentials.password = password
        _state.update { it.copy(showAnkiWebLogin = false, ankiWebLoginError = "") }
        syncFromAnkiWeb()
    }

    /** Downloads media from AnkiWeb using the stored credentials. */
    fun syncFromAnkiWeb() {
        // Downloads AnkiWeb media; it needs both the sync service and the credential store. It is
        // skipped while any mirror runs, because isAnkiWebMediaSyncing is an alias of
        // isMirroringMedia, so this sync and startMediaSync share one busy flag.
        val sync = ankiWebSync ?: return
        val credentialStore = ankiWebCredentials ?: return
        // Without stored credentials the login dialog opens instead, with any old sync error
        // cleared.
        if (!credentialStore.hasCredentials) {
            _state.update {
                it.copy(
                    showAnkiWebLogin = true,
                    ankiWebSyncError = "",
                )
            }
            return
        }
        if (_state.value.isMirroringMedia) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    isAnkiWebMediaSyncing = true,
                    mediaMirrorDone = 0,
                    mediaMirrorTotal = 0,
                    mediaMirrorProgress = "Connecting to AnkiWeb…",
                )
            }
            // Progress callbacks write done and total into the shared mirror counters, e.g.
            // Downloading images (7/20).
            val result =
                sync.syncMedia(
                    credentialStore.username,
                    credentialStore.password,
                    onProgress = { done, total ->
                        _state.update {
                            it.copy(
                                mediaMirrorProgress = "Downloading images ($done/$total)…",
                                mediaMirrorDone = done,
                                mediaMirrorTotal = total,
                            )
                        }
                    },
                )
            // On success the review session's mediaAccessNonce goes up by one, so anything keyed
            // on the session sees a new value; with no session nothing changes. Zero downloads
            // reports that everything is up to date.
            result
                .onSuccess { syncResult ->
                    _state.update {
                        val message =
                            if (syncResult.downloaded > 0) {
                                "Downloaded ${syncResult.downloaded} images from AnkiWeb"
                            } else {
                                "All images already up to date"
                            }
                        it.copy(
                            isMirroringMedia = false,
                            isAnkiWebMediaSyncing = false,
                            mediaMirrorProgress = message,
                            reviewSession =
                                it.reviewSession?.copy(
                                    mediaAccessNonce = it.reviewSession.mediaAccessNonce + 1,
                                ),
                        )
                    }
                }.onFailure { error ->
                    val message = error.message ?: "Unknown error"
                    // An IllegalArgumentException from syncMedia is treated as rejected
                    // credentials, and the login dialog reopens with an error. Any other error
                    // shows only in the mirror status.
                    val isAuthError = error is IllegalArgumentException
                    _state.update {
                        it.copy(
                            isAnkiWebMediaSyncing = false,
                            mediaMirrorProgress =
                                if (isAuthError) {
                                    "Login failed. Check your AnkiWeb credentials."
                                } else {
                                    "Sync failed: $message"
                                },
                            showAnkiWebLogin = isAuthError,
                            ankiWebSyncError =
                                if (isAuthError) {
                                    "Invalid username or password."
                                } else {
                                    ""
                                },
                        )
                    }
                }
        }
    }

    // Polls the deck list until the deck's review count drops below its count before the refresh.
    private suspend fun refreshReviewDecksAfterCompletion(deckId: Long): List<ReviewDeckOption> {
        // Returns the recency-sorted deck list once the deck's review count is below its count
        // before the refresh. It polls up to REVIEW_DECK_REFRESH_RETRIES (8) times with 400 ms
        // waits, about 2.8 s at most, then takes one last listing. A deck missing from the old
        // list uses Int.MAX_VALUE, so the first listing returns, and a deck missing from a new
        // list counts as 0. With 5 before, 5 on the first try and 4 on the second, it returns
        // after one wait.
        val deckBeforeRefresh = _state.value.reviewDecks.firstOrNull { it.id == deckId }
        val reviewCountBeforeRefresh = deckBeforeRefresh?.reviewCount ?: Int.MAX_VALUE

        repeat(REVIEW_DECK_REFRESH_RETRIES) { attempt ->
            val refreshedDecks = reviewDeckRecency.sort(anki.listReviewDecks())
            val deck = refreshedDecks.firstOrNull { it.id == deckId }
            if ((deck?.reviewCount ?: 0) < reviewCountBeforeRefresh) return refreshedDecks
            // No wait follows the last attempt, so 8 attempts give 7 waits.
            if (attempt < REVIEW_DECK_REFRESH_RETRIES - 1) {
                delay(REVIEW_DECK_REFRESH_DELAY_MS)
            }
        }

        // Reached only when no attempt saw a drop; this ninth listing is returned as it is.
        return reviewDeckRecency.sort(anki.listReviewDecks())
    }

    /**
     * Writes newly added media to the Anki note of the card under review. Nothing happens outside
     * a session, for an empty list or without a current card. The card's current front and back
     * are sent along with the URLs.
     */
    private fun persistReviewImagesIfNeeded(imageUrls: List<String>) {
        val session = _state.value.reviewSession ?: return
        if (imageUrls.isEmpty()) return
        val card = _state.value.currentCard ?: return

        viewModelScope.launch {
            logDebug(
                "persistReviewImagesIfNeeded noteId=${session.noteId} ord=${session.cardOrd} imageUrls=${imageUrls.joinToString()} front=${card.front.take(60)} back=${card.back.take(60)}",
            )
            anki
                .syncReviewImages(
                    noteId = session.noteId,
                    frontText = card.front,
                    backText = card.back,
                    imageUrls = imageUrls,
                ).onSuccess {
                    // After Anki accepts them, the URLs join the cached set for this note and ord,
                    // so setReviewCard and later refreshes show them again; the set ignores
                    // repeats.
                    val existing =
                        reviewImageUrlsByCard.getOrPut(session.noteId to session.cardOrd) { linkedSetOf() }
                    existing += imageUrls

                    // A failed or null reread is ignored, and the card view keeps what it had.
                    anki.getReviewCard(
                        noteId = session.noteId,
                        cardOrd = session.cardOrd,
                        buttonCount = session.buttonCount,
                        nextReviewTimes = session.nextReviewTimes,
                    ).getOrNull()?.let { refreshed ->
                        updateReviewCardAfterMediaPersist(refreshed)
                    }
                }.onFailure { error ->
                    _state.update {
                        // error is an alias that ends up in statusMessage.
                        it.copy(
                            error = error.message ?: "Failed to save image to Anki.",
                        )
                    }
                }
        }
    }

    /**
     * Appends audio to the note's back only in a review session; success changes nothing in state.
     */
    private fun persistReviewAudioIfNeeded(audioUrl: String) {
        val noteId = _state.value.reviewSession?.noteId ?: return

        viewModelScope.launch {
            anki.appendAudioToBack(noteId = noteId, audioUrl = audioUrl).onFailure { throwable ->
                _state.update {
                    it.copy(statusMessage = throwable.message ?: "Failed to save audio to Anki.")
                }
            }
        }
    }

    /**
     * Replaces the current card's text with Anki's version and its images with every URL cached
     * for that note and ord, and shows the answer.
     */
    private fun updateReviewCardAfterMediaPersist(refreshedCard: ReviewCard) {
        val preservedImageUrls = reviewImageUrlsByCard[
            refreshedCard.noteId to refreshedCard.cardOrd,
        ]?.toList().orEmpty()

        _state.update { current ->
            val updatedCards = current.cards.toMutableList()
            if (current.currentCardIndex in updatedCards.indices) {
                updatedCards[current.currentCardIndex] = updatedCards[current.currentCardIndex].copy(
                    front = refreshedCard.question,
                    back = refreshedCard.answer,
                    selectedImageUrls = preservedImageUrls,
                )
            }
            current.copy(
                cards = updatedCards,
                reviewSession = current.reviewSession?.copy(
                    question = refreshedCard.question,
                    answer = refreshedCard.answer,
                    questionHtml = refreshedCard.questionHtml,
                    answerHtml = refreshedCard.answerHtml,
                    mediaFiles = refreshedCard.mediaFiles,
                    isAnswerVisible = true,
                ),
            )
        }
    }

    /**
     * Collects for the whole ViewModel lifetime, handing each snapshot to a collector built with
     * this model.
     */
    private fun observeBackgroundDrafts() {
        viewModelScope.launch {
            draftGeneration.snapshots
                .collect(ObserveBackgroundDraftsCollector(this@ComposerViewModel))
        }
    }

    /**
     * Collects for the whole ViewModel lifetime, handing each stored-queue snapshot to a collector
     * built with this model.
     */
    private fun observePendingReviewQueue() {
        viewModelScope.launch {
            pendingReviewStore.snapshots
                .collect(ObservePendingReviewQueueCollector(this@ComposerViewModel))
        }
    }

    /**
     * Restores the stored review queue during construction. The stored deck choice replaces the
     * current one only when the queue has cards and names a deck.
     */
    private fun hydratePendingReviewQueue() {
        val snapshot = pendingReviewStore.snapshots.value
        if (snapshot.cards.isNotEmpty()) {
            _state.update { current ->
                current.copy(
                    selectedDeckId = snapshot.selectedDeckId ?: current.selectedDeckId,
                )
            }
        }
        hasHydratedPendingReview = true
        // The stored cards come back on screen; otherwise the first save after hydration, made
        // from the still empty state, would clear the stored queue.
        syncPendingReviewSnapshot(snapshot)
    }

    private fun persistPendingReviewQueue() {
        viewModelScope.launch {
            state.collect(PersistPendingReviewQueueCollector(this@ComposerViewModel))
        }
    }

    /**
     * Puts a stored queue snapshot on screen. It is skipped while a draft is in progress, and when
     * the snapshot equals the one the current state would produce. An empty snapshot sends only an
     * empty composer back home, and cards with content are kept. Otherwise the stored cards
     * replace the list, with the index clamped (index 4 with 3 cards gives 2), and the status
     * shows the count.
     */
    internal fun syncPendingReviewSnapshot(snapshot: PendingReviewSnapshot) {
        val current = _state.value
        if (current.isDraftingFromSelection) return
        val currentSnapshot = toPendingReviewSnapshot(current)
        if (currentSnapshot == snapshot) return
        if (snapshot.cards.isEmpty()) {
            // Cards with content stay on screen even when the stored queue became empty.
            if (current.currentScreen == AppScreen.COMPOSER && !current.cards.any { it.hasMeaningfulContent() }) {
                _state.update {
                    it.copy(
                        currentScreen = AppScreen.HOME,
                        cards = listOf(CardState()),
                        currentCardIndex = 0,
                    )
                }
            }
            return
        }
        val restoredCards = snapshot.cards.map(::toCardState)
        _state.update { currentState ->
            currentState.copy(
                currentScreen = AppScreen.COMPOSER,
                cards = restoredCards,
                currentCardIndex = snapshot.currentCardIndex.coerceIn(0, restoredCards.lastIndex.coerceAtLeast(0)),
                selectedDeckId = snapshot.selectedDeckId ?: currentState.selectedDeckId,
                statusMessage = if (restoredCards.size > 1) {
                    "${restoredCards.size} cards waiting for review."
                } else {
                    "1 card waiting for review."
                },
            )
        }
    }

    /**
     * Reacts to a running draft, and a running snapshot for the request already being drafted is
     * ignored. If some card has content and no draft is in progress, the cards stay and only the
     * status and active id change. Otherwise the composer is reset into drafting mode and the
     * progress simulation starts.
     */
    internal fun handleDraftRunning(snapshot: DraftGenerationSnapshot) {
        val shouldKeepExistingCards = _state.value.cards.any { it.hasMeaningfulContent() }
        // Returning here keeps a repeated running snapshot from restarting the simulation and
        // wiping the cards again.
        if (_state.value.activeDraftRequestId == snapshot.requestId && _state.value.isDraftingFromSelection) return

        // Cards with content stay on screen; only the status and request id change.
        if (shouldKeepExistingCards && !_state.value.isDraftingFromSelection) {
            _state.update {
                it.copy(
                    statusMessage = "Generating more cards in the background...",
                    activeDraftRequestId = snapshot.requestId,
                )
            }
            return
        }

        startLoadingProgressSimulation()
        _state.update {
            it.copy(
                currentScreen = AppScreen.COMPOSER,
                cards = listOf(CardState()),
                currentCardIndex = 0,
                statusMessage = "",
                isSubmitting = true,
                loadingStep = LoadingStep.SENDING_TO_AI,
                activeDraftRequestId = snapshot.requestId,
            )
        }
    }

    /**
     * Turns a finished draft into cards. It is ignored if this request id was already handled or
     * another request is active. If the stored queue holds more cards than the draft, the queue is
     * restored instead: 4 stored and 3 drafted uses the 4 with their stored index, while 3 and 3
     * uses the draft from index 0. The id is then recorded as handled and the generator cleared.
     */
    internal fun handleDraftSuccess(snapshot: DraftGenerationSnapshot) {
        if (_state.value.lastHandledDraftRequestId == snapshot.requestId) return
        // A snapshot for a request other than the active one is dropped; with no active request,
        // any id is accepted.
        if (_state.value.activeDraftRequestId != null && _state.value.activeDraftRequestId != snapshot.requestId) {
            return
        }
        stopLoadingProgressSimulation()
        _state.update {
            it.copy(
                loadingStep = LoadingStep.FINALIZING_CARDS
            )
        }

        // The stored queue is read at this moment, so it includes whatever the persisting
        // collector last saved.
        val pendingSnapshot = pendingReviewStore.snapshots.value
        // Prefer the stored review queue when it holds more cards than the fresh draft result
        val shouldUsePendingSnapshot = pendingSnapshot.cards.size > snapshot.cards.size
        val cards = if (shouldUsePendingSnapshot) {
            pendingSnapshot.cards.map(::toCardState)
        } else {
            // The draft's imagePrompt is kept as suggestedImagePrompt on each new card.
            snapshot.cards.map {
                CardState(
                    front = it.front,
                    back = it.back,
                    suggestedImagePrompt = it.imagePrompt
                )
            }
        }
        _state.update {
            it.copy(
                screen = AppScreen.COMPOSER,
                cards = cards.ifEmpty { listOf(CardState()) },
                currentCardIndex = if (shouldUsePendingSnapshot) {
                    // The stored index is clamped to the restored list, e.g. 6 with 4 cards gives
                    // 3.
                    pendingSnapshot.currentCardIndex.coerceIn(0, cards.lastIndex.coerceAtLeast(0))
                } else {
                    0
                },
                status = when {
                    // Several restored cards are reported as waiting for review and several
                    // drafted cards as created. A single card, or none (which shows one blank
                    // card), is reported as 1 card waiting.
                    cards.size > 1 && shouldUsePendingSnapshot -> "${cards.size} cards waiting for review."
                    cards.size > 1 -> "${cards.size} cards created. Swipe to view all."
                    else -> "1 card waiting for review."
                },
                isDraftingFromSelection = false,
                loadingStep = null,
                lastHandledDraftRequestId = snapshot.requestId,
                activeDraftRequestId = null
            )
        }
        // The generator is cleared only after the handled id is recorded in state.
        draftGeneration.clear()
    }

    /**
     * Shows the snapshot's error, or a default message, and ends drafting. Unlike success, a
     * failure is not checked against the active request id.
     */
    internal fun handleDraftFailure(snapshot: DraftGenerationSnapshot) {
        if (_state.value.lastHandledDraftRequestId == snapshot.requestId) return
        stopLoadingProgressSimulation()
        _state.update {
            it.copy(
                status = snapshot.error ?: "Failed to create card drafts.",
                isDraftingFromSelection = false,
                loadingStep = null,
                lastHandledDraftRequestId = snapshot.requestId,
                activeDraftRequestId = null
            )
        }
        draftGeneration.clear()
    }

    /**
     * runCatching swallows any throwable from Log, so a log call cannot break the flow that made
     * it.
     */
    private fun logDebug(message: String) {
        runCatching { Log.d("ComposerViewModel", message) }
    }

    /**
     * Same guard as logDebug; the throwable is passed on to Log only when one is given.
     */
    private fun logError(message: String, throwable: Throwable? = null) {
        runCatching {
            if (throwable == null) {
                Log.e("ComposerViewModel", message)
            } else {
                Log.e("ComposerViewModel", message, throwable)
            }
        }
    }

    /**
     * Opens the image picker for a new query with results, selection and error cleared. Cursor,
     * hasMore and loading are left for loadMoreImageSearch(reset = true) to set.
     */
    private fun ComposerUiState.resetImageSearch(query: String): ComposerUiState =
        copy(
            searchImageQuery = query,
            showImagePickerDialog = true,
            imageSearchResults = emptyList(),
            selectedSearchImages = emptySet(),
            imageError = null
        )

    /**
     * Sets the loading step only while a draft is in progress, so a step from a simulation still
     * running cannot set loadingStep again after success or failure cleared it.
     */
    private fun MutableStateFlow<ComposerUiState>.updateIfDrafting(step: LoadingStep) {
        update { current ->
            if (current.isDraftingFromSelection) {
                current.copy(loadingStep = step)
            } else {
                current
            }
        }
    }

    /**
     * Adds a mnemonic to the current card's history and selects it. When refreshedReviewCard is
     * given, the card text and the review session also take Anki's version; with null only the
     * mnemonic changes. status is an alias of statusMessage.
     */
    private fun applyGeneratedMnemonic(
        mnemonic: String,
        refreshedReviewCard: ReviewCard?,
        statusMessage: String
    ) {
        _state.update { current ->
            val updatedCards = current.cards.toMutableList()
            val currentIndex = current.currentCardIndex
            if (currentIndex in updatedCards.indices) {
                // The new entry goes last, and the index points at it: a history of 2 becomes 3
                // with index 2.
                val updatedHistory = updatedCards[currentIndex].mnemonicHistory + mnemonic
                updatedCards[currentIndex] = updatedCards[currentIndex].copy(
                    front = refreshedReviewCard?.question ?: updatedCards[currentIndex].front,
                    back = refreshedReviewCard?.answer ?: updatedCards[currentIndex].back,
                    mnemonicHistory = updatedHistory,
                    mnemonicHistoryIndex = updatedHistory.lastIndex,
                    isGeneratingMnemonic = false
                )
            }
            val updatedReviewSession = if (refreshedReviewCard != null) {
                current.reviewSession?.copy(
                    question = refreshedReviewCard.question,
                    answer = refreshedReviewCard.answer,
                    questionHtml = refreshedReviewCard.questionHtml,
                    answerHtml = refreshedReviewCard.answerHtml,
                    mediaFiles = refreshedReviewCard.mediaFiles,
                    isAnswerVisible = true
                ) ?: current.reviewSession
            } else {
                current.reviewSession
            }
            current.copy(
                cards = updatedCards,
                status = statusMessage,
                reviewSession = updatedReviewSession,
            )
        }
    }

    /**
     * After a mnemonic is written to Anki, shows the given card as the current card and in the
     * session, reveals the answer and ends the saving state.
     */
    private fun updateReviewCardAfterMnemonicPersist(
        refreshedReviewCard: ReviewCard,
        statusMessage: String
    ) {
        _state.update { current ->
            val updatedCards = current.cards.toMutableList()
            val currentIndex = current.currentCardIndex
            if (currentIndex in updatedCards.indices) {
                updatedCards[currentIndex] = updatedCards[currentIndex].copy(
                    front = refreshedReviewCard.question,
                    back = refreshedReviewCard.answer,
                    isGeneratingMnemonic = false
                )
            }
            current.copy(
                cards = updatedCards,
                status = statusMessage,
                reviewSession = current.reviewSession?.copy(
                    question = refreshedReviewCard.question,
                    answer = refreshedReviewCard.answer,
                    questionHtml = refreshedReviewCard.questionHtml,
                    answerHtml = refreshedReviewCard.answerHtml,
                    mediaFiles = refreshedReviewCard.mediaFiles,
                    isAnswerVisible = true
                ),
                isSavingMnemonic = false
            )
        }
    }

    /**
     * Builds the back text sent to Anki. A blank back gives the mnemonic alone, which may be
     * blank. No mnemonic gives the back, and so does a mnemonic already inside the back. Otherwise
     * the result is the mnemonic, a blank line, then the back. With back Dog and mnemonic D-O-G,
     * the result is D-O-G, a blank line, Dog.
     */
    private fun composeBackForAnki(card: CardState): String {
        val baseBack = card.back.trim()
        val mnemonic = card.currentMnemonic?.trim().orEmpty()

        return when {
            baseBack.isBlank() -> mnemonic
            mnemonic.isBlank() -> baseBack
            isCurrentMnemonicAppliedToBack(card) -> baseBack
            else -> "$mnemonic\n\n$baseBack"
        }
    }

    /**
     * Asks the backend for a mnemonic at most once per technique (7 tries), starting at the
     * technique whose index is the history length mod 7. It returns the first normalized,
     * non-blank result not already in the history. If every result repeats the history, it returns
     * the first repeat; if no call succeeded, it returns the last error or a generic one. With 2
     * earlier mnemonics the technique order is 2, 3, 4, 5, 6, 0, 1.
     */
    private suspend fun requestMnemonic(
        front: String,
        back: String,
        existingMnemonics: List<String>
    ): Result<String> {
        // The history is compared after the same normalization, so results that differ only in
        // spacing or blank lines count as repeats.
        val normalizedExisting = existingMnemonics
            .map(::normalizeMnemonic)
            .filter { it.isNotBlank() }
            .toSet()

        var lastFailure: Throwable? = null
        var fallbackMnemonic: String? = null
        // Try each technique once; return the first mnemonic that is not a duplicate
        repeat(MNEMONIC_TECHNIQUES.size) { offset ->
            val technique = nextMnemonicTechnique(existingMnemonics.size, offset)
            val result = backend.generateMnemonic(front, back, technique)
            // A failed call records its error and moves on to the next technique; only the last
            // error survives.
            val mnemonic = result.getOrElse { throwable ->
                lastFailure = throwable
                return@repeat
            }
            val normalizedMnemonic = normalizeMnemonic(mnemonic)
            if (normalizedMnemonic.isBlank()) {
                return@repeat
            }
            if (normalizedMnemonic !in normalizedExisting) {
                // repeat is inline, so this return leaves requestMnemonic at once and skips the
                // remaining techniques.
                return Result.success(normalizedMnemonic)
            }
            // Only the first repeated result is kept as a fallback.
            if (fallbackMnemonic == null) {
                fallbackMnemonic = normalizedMnemonic
            }
        }

        return fallbackMnemonic?.let { Result.success(it) }
            ?: Result.failure(
                lastFailure ?: RuntimeException("Could not generate memory aid.")
            )
    }

    /**
     * Builds the card Anki would show after the prepend, for use when the card cannot be reread.
     * The plain and HTML answers both get the mnemonic first, and a blank HTML answer falls back
     * to the plain answer. The arguments are positional, so they follow ReviewCard's parameter
     * order.
     */
    private fun buildReviewCardWithPrependedMnemonic(
        session: ReviewSessionState,
        mnemonic: String
    ): ReviewCard {
        val updatedAnswer = prependMnemonicToPlainText(baseBack = session.answer, mnemonic = mnemonic)
        val baseAnswerHtml = if (session.answerHtml.isNotBlank()) session.answerHtml else session.answer
        val updatedAnswerHtml = prependMnemonicToHtml(baseBackHtml = baseAnswerHtml, mnemonic = mnemonic)
        return ReviewCard(
            session.noteId,
            session.cardOrd,
            session.question,
            updatedAnswer,
            session.buttonCount,
            session.nextReviewTimes,
            session.mediaFiles,
            session.questionHtml,
            updatedAnswerHtml
        )
    }

    /**
     * Joins the trimmed mnemonic and back with a blank line, dropping a side that is blank: a
     * blank back with mnemonic m gives m.
     */
    private fun prependMnemonicToPlainText(
        baseBack: String,
        mnemonic: String
    ): String {
        val normalizedBase = baseBack.trim()
        val normalizedMnemonic = mnemonic.trim()
        if (normalizedBase.isBlank()) return normalizedMnemonic
        if (normalizedMnemonic.isBlank()) return normalizedBase
        return "$normalizedMnemonic\n\n$normalizedBase"
    }

    /**
     * Escapes the mnemonic, turns its line breaks into br tags and places it two breaks before the
     * HTML back. Mnemonic a<b with back <i>x</i> gives a&lt;b<br><br><i>x</i>. The back HTML is
     * kept as given.
     */
    private fun prependMnemonicToHtml(
        baseBackHtml: String,
        mnemonic: String
    ): String {
        val safeMnemonicHtml = escapeMnemonicHtml(mnemonic.trim()).replace("\n", "<br>")
        val normalizedBaseHtml = baseBackHtml.trim()
        if (normalizedBaseHtml.isBlank()) return safeMnemonicHtml
        if (safeMnemonicHtml.isBlank()) return normalizedBaseHtml
        return "$safeMnemonicHtml<br><br>$normalizedBaseHtml"
    }

    /**
     * With historySize 9 and offset 0, the index is 9 mod 7 = 2, the third technique.
     */
    private fun nextMnemonicTechnique(
        historySize: Int,
        offset: Int = 0
    ): String {
        // Cycles through the techniques; mod keeps the index non-negative.
        val index = (historySize + offset).mod(MNEMONIC_TECHNIQUES.size)
        return MNEMONIC_TECHNIQUES[index]
    }

    /**
     * True when the normalized back contains the normalized mnemonic; a blank mnemonic or back
     * gives false. Back <b>Cat</b> &amp; dog and mnemonic cat & Dog both become cat&dog, so the
     * result is true.
     */
    private fun isCurrentMnemonicAppliedToBack(card: CardState): Boolean {
        val currentMnemonic = card.currentMnemonic?.trim().orEmpty()
        val currentBack = card.back.trim()
        if (currentMnemonic.isBlank() || currentBack.isBlank()) return false
        val normalizedMnemonic = normalizeForDuplicationCheck(currentMnemonic)
        val normalizedBack = normalizeForDuplicationCheck(currentBack)
        // Tags, entities, whitespace and case are ignored so that
        // formatting differences don't hide an existing mnemonic.
        return normalizedBack.contains(normalizedMnemonic)
    }

    /**
     * For example, <p>A &lt;b&gt;</p> loses its p tags, decodes to A <b> and ends as a<b>.
     */
    private fun normalizeForDuplicationCheck(input: String): String {
        // Tags are stripped before entities are decoded, so a decoded &lt; can never be mistaken
        // for the start of a tag and removed.
        val withoutTags = input.replace(Regex("<[^>]*>"), "")
        val withoutEntities = withoutTags
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
        return withoutEntities
            .replace(Regex("\\s+"), "")
            .lowercase()
    }

    /**
     * Escapes the five HTML-special characters one at a time, so already escaped text is escaped
     * again: &amp; becomes &amp;amp;. The extra 8 in the capacity is only an initial size; the
     * builder grows as needed.
     */
    private fun escapeMnemonicHtml(input: String): String {
        val out = StringBuilder(input.length + 8)
        input.forEach { ch ->
            when (ch) {
                '&' -> out.append("&amp;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /**
     * Trims each line, drops blank lines and joins the rest with single newlines: two spaces, a, a
     * blank line and b give two lines, a and b.
     */
    private fun normalizeMnemonic(mnemonic: String): String {
        return mnemonic
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(separator = "\n")
            .trim()
    }

    /**
     * Keeps the existing order, appends the non-blank incoming URLs and drops each repeat after
     * its first appearance: [a, b] plus [b, blank, c] gives [a, b, c]. Blank entries already in
     * existing are kept.
     */
    private fun appendDistinctUrls(existing: List<String>, incoming: List<String>): List<String> {
        return (existing + incoming.filter { it.isNotBlank() })
            .distinct()
    }

    /**
     * Builds the stored form of the queue from cards with content only, and no such cards give an
     * empty default snapshot. The index, which counts positions in the full list, is clamped to
     * the filtered list: 3 cards with a blank middle card and index 2 give 2 cards and index 1.
     */
    fun toPendingReviewSnapshot(
        state: ComposerUiState
    ): PendingReviewSnapshot {
        val cards = state.cards.filter { it.hasMeaningfulContent() }
        if (cards.isEmpty()) return PendingReviewSnapshot()
        return PendingReviewSnapshot(
            cards.map(::toPendingReviewCard),
            state.currentCardIndex.coerceIn(0, cards.lastIndex.coerceAtLeast(0)),
            state.selectedDeckId
        )
    }

    /**
     * Copies the persisted fields only; busy flags such as isGeneratingAudio are not stored.
     */
    private fun toPendingReviewCard(card: CardState): PendingReviewCard {
        return PendingReviewCard(
            front = card.front,
            back = card.back,
            suggestedImagePrompt = card.suggestedImagePrompt,
            selectedImageUrls = card.selectedImageUrls,
            audioUrl = card.audioUrl,
            mnemonicHistory = card.mnemonicHistory,
            mnemonicHistoryIndex = card.mnemonicHistoryIndex,
            addedToAnki = card.addedToAnki
        )
    }

    /**
     * Restores a stored card with its history index clamped to -1..lastIndex. With an empty
     * history lastIndex is -1, so any stored index becomes -1; with 2 entries, 5 becomes 1.
     */
    private fun toCardState(card: PendingReviewCard): CardState {
        return CardState(
            front = card.front,
            back = card.back,
            suggestedImagePrompt = card.suggestedImagePrompt,
            selectedImageUrls = card.selectedImageUrls,
            audioUrl = card.audioUrl,
            mnemonicHistory = card.mnemonicHistory,
            mnemonicHistoryIndex = card.mnemonicHistoryIndex.coerceIn(-1, card.mnemonicHistory.lastIndex),
            addedToAnki = card.addedToAnki
        )
    }

    /**
     * A single filled field is enough, and even a card that is only marked added counts. Such
     * cards are persisted and keep handleDraftRunning from resetting the list.
     */
    private fun CardState.hasMeaningfulContent(): Boolean {
        return front.isNotBlank() ||
            back.isNotBlank() ||
            !suggestedImagePrompt.isNullOrBlank() ||
            selectedImageUrls.isNotEmpty() ||
            !audioUrl.isNullOrBlank() ||
            mnemonicHistory.isNotEmpty() ||
            addedToAnki
    }

    /**
     * Adds each card in [unadded] to the deck [deckId], updating the per-card
     * `isAdding` / `isAdded` flags and the progress status, then posts a final
     * summary message.
     */
    internal suspend fun ComposerViewModel.addUnaddedCards(
        unadded: List<IndexedValue<CardState>>,
        deckId: Long
    ) {
        // Adds the cards one at a time in list order, updating per-card flags and a progress line.
        // The counters build the progress text: with 3 cards the second step shows Adding card 2
        // of 3.
        var added = 0
        var failed = 0

        for ((index, card) in unadded) {
            _state.update { s ->
                val updated = s.cards.toMutableList()
                if (index in updated.indices) {
                    updated[index] = updated[index].copy(isAddingToAnki = true)
                }
                s.copy(
                    cards = updated,
                    status = "Adding card ${added + failed + 1} of ${unadded.size}..."
                )
            }

            val addResult = anki.addCard(
                front = card.front.trim(),
                back = composeBackForAnki(card),
                deckId = deckId,
                imageUrls = card.selectedImageUrls,
                audioUrl = card.audioUrl
            )

            // A failed Result always carries its exception, so every unsuccessful add lands in the
            // branch below.
            if (addResult.isSuccess) {
                added++
                _state.update { s ->
                    val updated = s.cards.toMutableList()
                    if (index in updated.indices) {
                        updated[index] = updated[index].copy(isAddingToAnki = false, addedToAnki = true)
                    }
                    s.copy(cards = updated)
                }
            } else if (addResult.exceptionOrNull() != null) {
                failed++
                _state.update { s ->
                    val updated = s.cards.toMutableList()
                    if (index in updated.indices) {
                        updated[index] = updated[index].copy(isAddingToAnki = false)
                    }
                    s.copy(cards = updated)
                }
            }
        }

        // The deck name falls back to selected deck when the id is not in decks.
        val deckName = _state.value.decks.find { it.id == deckId }?.name ?: "selected deck"
        // isAdding clears isAddingAllToAnki through the alias chain. With no failures the
        // all-added message appears even when added is 0.
        _state.update {
            it.copy(
                isAdding = false,
                status = if (failed == 0) {
                    "All $added card(s) added to $deckName deck!"
                } else {
                    "$added added, $failed failed."
                }
            )
        }
    }

    // Holds the full UI state of the composer screen.
    // UI state of the composer: screen, cards, decks, image search, drawing, review and Anki login
    // data, plus values derived from the current card.
    data class ComposerUiState(
        val currentScreen: AppScreen = AppScreen.HOME,
        val cards: List<CardState> = listOf(CardState()),
        val currentCardIndex: Int = 0,
        val decks: List<DeckOption> = emptyList(),
        val selectedDeckId: Long? = null,
        val statusMessage: String = "",
        val toastMessage: String? = null,
        val isAnkiInstalled: Boolean = false,
        val hasAnkiPermission: Boolean = false,
        val isDraftingFromSelection: Boolean = false,
        val loadingStep: LoadingStep? = null,
        val isAddingAllToAnki: Boolean = false,
        val isImageSearchOpen: Boolean = false,
        val imageSearchQuery: String = "",
        val imageSearchItems: List<ImageSearchItem> = emptyList(),
        val imageSearchSelectedIds: Set<String> = emptySet(),
        val imageSearchCursor: Map<String, String>? = null,
        val imageSearchHasMore: Boolean = false,
        val imageSearchLoading: Boolean = false,
        val imageSearchError: String? = null,
        val isImportingSearchImages: Boolean = false,
        val isDrawDialogOpen: Boolean = false,
        val isUploadingDrawing: Boolean = false,
        val isImportingPhoneImage: Boolean = false,
        val isImagePromptDialogOpen: Boolean = false,
        val imagePromptDialogText: String = "",
        val imagePromptDialogCardIndex: Int? = null,
        val isGeneratingImagePrompt: Boolean = false,
        val customInstructions: String = "",
        val isCustomInstructionsDialogOpen: Boolean = false,
        val themeMode: String = "light",
        val previewCardIndex: Int = 0,
        val isPreviewBackVisible: Boolean = false,
        val activeDraftRequestId: String? = null,
        val lastHandledDraftRequestId: String? = null,
        val reviewDecks: List<ReviewDeckOption> = emptyList(),
        val reviewSession: ReviewSessionState? = null,
        val isLoadingReviewCard: Boolean = false,
        val isSubmittingReviewAnswer: Boolean = false,
        val isDeletingReviewCard: Boolean = false,
        val isSavingReviewText: Boolean = false,
        val isSavingReviewMnemonic: Boolean = false,
        val appBlockingSettings: AppBlockingSettingsState = AppBlockingSettingsState(),
        val appBlockingAvailableApps: List<AppBlockingSelectableApp> = emptyList(),
        val appBlockingAvailableDecks: List<ReviewDeckOption> = emptyList(),
        val ankiMediaAccessNeeded: Boolean = false,
        val isMirroringMedia: Boolean = false,
        val mirrorProgress: Int = 0,
        val mirrorTotal: Int = 0,
        val mirrorStatus: String = "",
        val detectedAnkiPath: String = "",
        val isAnkiWebLoginDialogOpen: Boolean = false,
        val ankiWebUsername: String = "",
        val ankiWebPassword: String = "",
        val ankiWebLoginError: String = ""
    ) {
        // getOrNull returns null for an index out of range, so these derived values fall back to
        // empty text, null or false instead of throwing.
        val currentCard: CardState?
            get() = cards.getOrNull(currentCardIndex)

        // Same lookup for the preview screen, using previewCardIndex instead of currentCardIndex.
        val previewCard: CardState?
            get() = cards.getOrNull(previewCardIndex)

        val front: String
            get() = currentCard?.front ?: ""

        val back: String
            get() = currentCard?.back ?: ""

        val suggestedImagePrompt: String?
            get() = currentCard?.suggestedImagePrompt

        val selectedImageUrls: List<String>
            get() = currentCard?.selectedImageUrls ?: emptyList()

        val audioUrl: String?
            get() = currentCard?.audioUrl

        val currentMnemonic: String?
            get() = currentCard?.currentMnemonic

        val isGeneratingMnemonic: Boolean
            get() = currentCard?.isGeneratingMnemonic ?: false

        val isGeneratingAiImage: Boolean
            get() = currentCard?.isGeneratingAiImage ?: false

        val isGeneratingAudio: Boolean
            get() = currentCard?.isGeneratingAudio ?: false

        val isAddingToAnki: Boolean
            get() = currentCard?.isAddingToAnki ?: false
    }

    /**
     * Builds the model with every collaborator. Its parameter order differs from the constructor's
     * (appBlocking comes third here), so the positional call below lists them in constructor
     * order.
     */
    class Factory(
        private val backend: BackendDataSource,
        private val anki: AnkiGateway,
        private val appBlocking: AppBlockingDataSource,
        private val draftGeneration: DraftGenerationDataSource,
        private val pendingReviewStore: PendingReviewStoreDataSource,
        private val reviewDeckRecency: ReviewDeckRecencyDataSource,
        private val preferredDeckStore: PreferredDeckDataSource,
        private val ankiWebCredentials: AnkiWebCredentialStore? = null,
        private val ankiWebSync: AnkiWebSyncService? = null,
        private val themePreferenceStore: ThemePreferenceStore? = null,
    ) : ViewModelProvider.Factory {
        /**
         * The cast to T is unchecked, and it holds only because the class check below passed.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only ComposerViewModel or one of its supertypes is accepted; any other class throws
            // IllegalArgumentException.
            if (modelClass.isAssignableFrom(ComposerViewModel::class.java)) {
                return ComposerViewModel(
                    backend,
                    anki,
                    draftGeneration,
                    pendingReviewStore,
                    reviewDeckRecency,
                    preferredDeckStore,
                    appBlocking,
                    ankiWebCredentials,
                    ankiWebSync,
                    themePreferenceStore,
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        /**
         * The limit that saveCustomInstructions applies after trimming.
         */
        const val CUSTOM_INSTRUCTION_MAX_LENGTH = 200
        /**
         * 8 polls with gaps of REVIEW_DECK_REFRESH_DELAY_MS give at most 7 waits, about 2.8 s.
         */
        private const val REVIEW_DECK_REFRESH_RETRIES = 8
        private const val REVIEW_DECK_REFRESH_DELAY_MS = 400L
        private const val TAG = "ComposerViewModel"
        /**
         * Seven techniques sent to the backend in turn, picked by nextMnemonicTechnique from the
         * history size. The first entry is a full instruction, while the others are one-word
         * names.
         */
        private val MNEMONIC_TECHNIQUES = listOf(
            "Logical Bridge: Link Front and Back by stating their connection and adding a brief piece of broader logical or scientific context.",
            "visual",
            "story",
            "absurd",
            "acronym",
            "chunk",
            "pattern",
        )

        /**
         * Template used by openImagePromptDialog when the visual mnemonic request fails; front and
         * back are inserted as given.
         */
        private fun buildImagePrompt(front: String, back: String): String =
            "generate an image to visualise the information on this flashcard with $front on the front and $back on the back"
    }
}

/**
 * copy() under the names some view-model bodies write state fields with: each name sets the
 * state's own field, e.g. screen sets currentScreen and status, message, error, reviewError and
 * snackbarLine1 all set statusMessage. The state's own names that those calls also set are taken
 * as they are. Without any of these names, a call goes to the data class's copy().
 */
private fun ComposerViewModel.ComposerUiState.copy(
    currentScreen: AppScreen = this.currentScreen,
    cards: List<CardState> = this.cards,
    currentCardIndex: Int = this.currentCardIndex,
    statusMessage: String = this.statusMessage,
    isDraftingFromSelection: Boolean = this.isDraftingFromSelection,
    loadingStep: LoadingStep? = this.loadingStep,
    imageSearchQuery: String = this.imageSearchQuery,
    isImageSearchOpen: Boolean = this.isImageSearchOpen,
    imageSearchItems: List<ImageSearchItem> = this.imageSearchItems,
    imageSearchSelectedIds: Set<String> = this.imageSearchSelectedIds,
    imageSearchError: String? = this.imageSearchError,
    isImportingSearchImages: Boolean = this.isImportingSearchImages,
    isUploadingDrawing: Boolean = this.isUploadingDrawing,
    imagePromptDialogText: String = this.imagePromptDialogText,
    imagePromptDialogCardIndex: Int? = this.imagePromptDialogCardIndex,
    activeDraftRequestId: String? = this.activeDraftRequestId,
    lastHandledDraftRequestId: String? = this.lastHandledDraftRequestId,
    reviewDecks: List<ReviewDeckOption> = this.reviewDecks,
    reviewSession: ReviewSessionState? = this.reviewSession,
    isLoadingReviewCard: Boolean = this.isLoadingReviewCard,
    isSubmittingReviewAnswer: Boolean = this.isSubmittingReviewAnswer,
    isDeletingReviewCard: Boolean = this.isDeletingReviewCard,
    appBlockingSettings: AppBlockingSettingsState = this.appBlockingSettings,
    isMirroringMedia: Boolean = this.isMirroringMedia,
    isAnkiWebLoginDialogOpen: Boolean = this.isAnkiWebLoginDialogOpen,
    ankiWebLoginError: String = this.ankiWebLoginError,
    screen: AppScreen = currentScreen,
    status: String = statusMessage,
    message: String = status,
    error: String = message,
    reviewError: String = error,
    snackbarLine1: String = reviewError,
    activeCardIndex: Int = currentCardIndex,
    currentIndex: Int = activeCardIndex,
    isSubmitting: Boolean = isDraftingFromSelection,
    generationProgressPercent: LoadingStep? = loadingStep,
    batchRequestId: String? = activeDraftRequestId,
    isLoadingReview: Boolean = isLoadingReviewCard,
    isSubmittingReview: Boolean = isSubmittingReviewAnswer,
    appBlockingState: AppBlockingSettingsState = appBlockingSettings,
    availableDecks: List<ReviewDeckOption> = appBlockingAvailableDecks,
    availableAppBlockingDecks: List<ReviewDeckOption> = availableDecks,
    availableAppBlockingApps: List<AppBlockingSelectableApp> = appBlockingAvailableApps,
    hasPermission: Boolean = hasAnkiPermission,
    showCustomInstructionsDialog: Boolean = isCustomInstructionsDialogOpen,
    customInstructionsPreferenceInput: String = customInstructions,
    themeModePreference: String = themeMode,
    searchImageQuery: String = imageSearchQuery,
    imageSearchDialog: Boolean = isImageSearchOpen,
    showImagePickerDialog: Boolean = imageSearchDialog,
    imageSearchResults: List<ImageSearchItem> = imageSearchItems,
    selectedSearchImages: Set<String> = imageSearchSelectedIds,
    imageError: String? = imageSearchError,
    importingImageSearch: Boolean = isImportingSearchImages,
    imagePromptDialog: Boolean = isImagePromptDialogOpen,
    isImagePromptDialogVisible: Boolean = imagePromptDialog,
    imagePromptText: String = imagePromptDialogText,
    imagePromptLoading: Boolean = isGeneratingImagePrompt,
    isImagePromptDialogLoading: Boolean = imagePromptLoading,
    imagePromptCardIndex: Int? = imagePromptDialogCardIndex,
    isDrawDialogVisible: Boolean = isDrawDialogOpen,
    isDrawingPadOpen: Boolean = isDrawDialogVisible,
    isUploadingPhoneImage: Boolean = isImportingPhoneImage,
    isUpdatingReviewCard: Boolean = isSavingReviewText,
    isSavingMnemonic: Boolean = isSavingReviewMnemonic,
    isAddingAll: Boolean = isAddingAllToAnki,
    isAdding: Boolean = isAddingAll,
    mediaSyncCurrent: Int = mirrorProgress,
    mediaMirrorDone: Int = mediaSyncCurrent,
    mediaSyncTotal: Int = mirrorTotal,
    mediaMirrorTotal: Int = mediaSyncTotal,
    mediaSyncStatus: String = mirrorStatus,
    mediaMirrorProgress: String = mediaSyncStatus,
    isAnkiWebMediaSyncing: Boolean = isMirroringMedia,
    showAnkiWebLogin: Boolean = isAnkiWebLoginDialogOpen,
    ankiWebSyncError: String = ankiWebLoginError,
): ComposerViewModel.ComposerUiState = copy(
    currentScreen = screen,
    cards = cards,
    currentCardIndex = currentIndex,
    statusMessage = snackbarLine1,
    isDraftingFromSelection = isSubmitting,
    loadingStep = generationProgressPercent,
    isAddingAllToAnki = isAdding,
    isImageSearchOpen = showImagePickerDialog,
    imageSearchQuery = searchImageQuery,
    imageSearchItems = imageSearchResults,
    imageSearchSelectedIds = selectedSearchImages,
    imageSearchError = imageError,
    isImportingSearchImages = importingImageSearch,
    isDrawDialogOpen = isDrawingPadOpen,
    isUploadingDrawing = isUploadingDrawing,
    isImportingPhoneImage = isUploadingPhoneImage,
    isImagePromptDialogOpen = isImagePromptDialogVisible,
    imagePromptDialogText = imagePromptText,
    imagePromptDialogCardIndex = imagePromptCardIndex,
    isGeneratingImagePrompt = isImagePromptDialogLoading,
    customInstructions = customInstructionsPreferenceInput,
    isCustomInstructionsDialogOpen = showCustomInstructionsDialog,
    themeMode = themeModePreference,
    activeDraftRequestId = batchRequestId,
    lastHandledDraftRequestId = lastHandledDraftRequestId,
    reviewDecks = reviewDecks,
    reviewSession = reviewSession,
    isLoadingReviewCard = isLoadingReview,
    isSubmittingReviewAnswer = isSubmittingReview,
    isDeletingReviewCard = isDeletingReviewCard,
    isSavingReviewText = isUpdatingReviewCard,
    isSavingReviewMnemonic = isSavingMnemonic,
    appBlockingSettings = appBlockingState,
    appBlockingAvailableApps = availableAppBlockingApps,
    appBlockingAvailableDecks = availableAppBlockingDecks,
    hasAnkiPermission = hasPermission,
    isMirroringMedia = isAnkiWebMediaSyncing,
    mirrorProgress = mediaMirrorDone,
    mirrorTotal = mediaMirrorTotal,
    mirrorStatus = mediaMirrorProgress,
    isAnkiWebLoginDialogOpen = showAnkiWebLogin,
    ankiWebLoginError = ankiWebSyncError,
)
