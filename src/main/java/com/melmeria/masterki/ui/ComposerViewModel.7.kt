package com.melmeria.masterki.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeria.masterki.BuildConfig
import com.melmeria.masterki.data.BackendDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposerViewModel : ViewModel() {
    /**
     * The providers are lambdas, so _state (declared below) is read only when a request is made. A
     * blank backendUrl falls back to the build-time URL, and a blank build token is sent as null.
     */
    private val backend = BackendDataSource(
        baseUrlProvider = { _state.value.backendUrl.ifBlank { BuildConfig.BACKEND_BASE_URL } },
        appTokenProvider = { BuildConfig.BACKEND_APP_TOKEN.takeIf(String::isNotBlank) }
    )
    private val _state = MutableStateFlow(initialUiState())

    fun consumeToastMessage() {
        _state.update { it.copy(toastMessage = null) }
    }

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

    fun generateAiImageFromDialog() {
        val snapshot = _state.value
        // Read before the dialog fields are cleared below. Without a stored dialog index, the card
        // current at this moment is used.
        val targetIndex = snapshot.imagePromptDialogCardIndex ?: snapshot.currentCardIndex
        val prompt = snapshot.imagePromptDialogText.trim()
        // A blank prompt keeps the dialog open with its text and only sets a message.
        if (prompt.isBlank()) {
            _state.update { it.copy(message = "Please enter a prompt to generate the image.") }
            return
        }

        // The dialog is closed and reset before the request starts. From here on, the captured
        // prompt and targetIndex are the only record of what was asked.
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
                // Every card update checks the index, because the card list may have shrunk while
                // the request was running.
                if (targetIndex in cards.indices) {
                    cards[targetIndex] = cards[targetIndex].copy(isGeneratingImage = true)
                }
                current.copy(
                    cards = cards,
                    message = ""
                )
            }
            val result = backend.generateAiImage(prompt)
            // The image URL is added to the card's existing selections rather than replacing them.
            // The spinner is cleared in the same update.
            result.onSuccess { imageUrl ->
                _state.update { current ->
                    val cards = current.cards.toMutableList()
                    if (targetIndex in cards.indices) {
                        cards[targetIndex] = cards[targetIndex].copy(
                            selectedImageUrls = appendDistinctUrls(
                                cards[targetIndex].selectedImageUrls,
                                listOf(imageUrl)
                            ),
                            isGeneratingImage = false
                        )
                    }
                    current.copy(cards = cards)
                }
                persistReviewImagesIfNeeded(listOf(imageUrl))
            }.onFailure { err ->
                _state.update { current ->
                    val cards = current.cards.toMutableList()
                    if (targetIndex in cards.indices) {
                        cards[targetIndex] = cards[targetIndex].copy(isGeneratingImage = false)
                    }
                    current.copy(
                        cards = cards,
                        message = err.message ?: "Failed to generate image."
                    )
                }
            }
        }
    }

    fun generateAudio() {
        // With no current card, this returns without any message.
        val backTextRaw = _state.value.currentCard?.back ?: return
        val backText = backTextRaw.trim()
        if (backText.isBlank()) {
            _state.update { it.copy(message = "Please enter Back text first.") }
            return
        }

        viewModelScope.launch {
            _state.update { current ->
                val cards = current.cards.toMutableList()
                // The card index is taken from the state at each update, not captured when the
                // request was launched.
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

    fun openDrawDialog() {
        _state.update { it.copy(isDrawDialogVisible = true) }
    }

    fun closeDrawDialog() {
        _state.update { it.copy(isDrawDialogVisible = false) }
    }

}
