package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.data.BackendDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposerViewModel(private val backend: BackendDataSource) : ViewModel() {
    private val _state = MutableStateFlow(ComposerUiState())
    private val state: StateFlow<ComposerUiState> = _state.asStateFlow()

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
        // The trimmed query is stored back so the request uses it, and the old selection is
        // cleared before results are replaced.
        _state.update { it.copy(imageSearchQuery = q, imageSearchSelectedIds = emptySet()) }
        loadMoreImageSearch(reset = true)
    }

    fun loadMoreImageSearch(reset: Boolean = false) {
        val current = _state.value
        // A call made while a request is in flight is ignored.
        if (current.imageSearchLoading) return
        // A reset bypasses the hasMore check, so a new query always fetches its first page.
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

            val latest = _state.value
            val result = backend.searchImages(
                query = latest.imageSearchQuery,
                limit = 24,
                cursor = if (reset) null else latest.imageSearchCursor,
            )
            result.onSuccess { response ->
                _state.update { s ->
                    // Append only results whose id has not been listed yet.
                    val merged = if (reset) emptyList() else s.imageSearchItems
                    // Seeding with ids already listed drops repeats across pages: a page of {b,c}
                    // after {a,b} gives [a,b,c].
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
                    // Items and cursor are kept on failure, so earlier pages stay visible and a
                    // retry asks for the same page.
                    it.copy(
                        imageSearchLoading = false,
                        imageSearchError = err.message ?: "Failed to search images.",
                    )
                }
            }
        }
    }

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
                // Uses the thumbnail when the full URL is blank.
                val source = item.fullUrl.ifBlank { item.thumbUrl }
                val importResult = backend.importImage(source)
                // Failed imports are skipped, and the message counts only the successful ones.
                importResult.onSuccess { url -> imported += url }
            }

            _state.update { s ->
                val cards = s.cards.toMutableList()
                // With no cards, the imported URLs are attached to nothing but are still passed on
                // for persisting.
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
            persistReviewImagesIfNeeded(imported)
        }
    }

    fun openImagePromptDialog() {
        val s = _state.value
        val card = s.currentCard ?: return
        val front = card.front.trim()
        val back  = card.back.trim()
        if (front.isBlank() || back.isBlank()) {
            _state.update { it.copy(error = "Add Front and Back first.") }
            return
        }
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
            // Any generation failure falls back to the locally built prompt, so the dialog always
            // gets text.
            val text = result.getOrNull() ?: buildImagePrompt(front, back)
            _state.update { it.copy(imagePromptLoading = false, imagePromptText = text) }
        }
    }
}
