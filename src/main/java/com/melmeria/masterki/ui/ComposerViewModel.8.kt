package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.data.BackendDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State changes go through MutableStateFlow.update, which retries on contention, so concurrent
 * coroutines do not overwrite each other's fields.
 */
class ComposerViewModel(
    private val backend: BackendDataSource,
) : ViewModel() {
    private val _state = MutableStateFlow(ComposerUiState())

    /**
     * Uploads image bytes to the backend and appends the resulting URL to
     * the current card's `selectedImageUrls`.
     */
    fun uploadDrawing(pngBytes: ByteArray) {
        viewModelScope.launch {
            // Clears any earlier message so a stale error is not shown during the upload.
            _state.update { it.copy(statusMessage = "", isUploadingDrawing = true) }
            val result = backend.uploadPng(pngBytes)
            result.onSuccess { url ->
                _state.update { s ->
                    val cards = s.cards.toMutableList()
                    // The index is read when the upload finishes, so the URL goes to whichever
                    // card is current at that moment, which may not be the card shown when the
                    // upload started.
                    val i = s.currentCardIndex
                    // If the index is out of range, no card changes, but the uploading flag is
                    // still cleared below.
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
                // This runs only on success, after the URL is already in the card list.
                persistReviewImagesIfNeeded(listOf(url))
            }.onFailure { e ->
                _state.update {
                    // isDrawingPadOpen is left as it is on failure; only a successful upload
                    // closes the pad.
                    it.copy(
                        statusMessage = e.message ?: "Failed to upload drawing.",
                        isUploadingDrawing = false,
                    )
                }
            }
        }
    }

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

    fun addMnemonic() {
        // Front, back and history are captured before launching, so edits made while the request
        // runs do not change what is sent.
        val currentState = _state.value
        val card = currentState.currentCard ?: return
        val front = card.front.trim()
        val sourceBack = card.back.trim()
        val existingMnemonics = card.mnemonicHistory

        // A request is made only when both trimmed fields are non-blank.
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

                requestMnemonic(front, sourceBack, existingMnemonics)
                    .onSuccess { normalizedMnemonic ->
                        if (normalizedMnemonic.isBlank()) {
                            // A blank result only clears the generating flag and stops here, so an
                            // empty memory aid is never applied.
                            _state.update { s ->
                                val cards = s.cards.toMutableList()
                                val i = s.currentCardIndex
                                if (i in cards.indices) {
                                    cards[i] = cards[i].copy(isGeneratingMnemonic = false)
                                }
                                s.copy(cards = cards, statusMessage = "Could not generate memory aid.")
                            }
                            return@launch
                        }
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

}
