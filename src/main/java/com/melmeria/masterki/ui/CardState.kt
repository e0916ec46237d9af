/*
 * Immutable snapshot of one card: its text, image and audio URLs, mnemonic history with a selected
 * index, and busy and done flags.
 */
package com.melmeria.masterki.ui

data class CardState(
    val front: String = "",
    val back: String = "",
    val suggestedImagePrompt: String? = null,
    val selectedImageUrls: List<String> = emptyList(),
    val audioUrl: String? = null,
    val mnemonicHistory: List<String> = emptyList(),
    // -1 means no mnemonic is selected
    val mnemonicHistoryIndex: Int = -1,
    val isGeneratingMnemonic: Boolean = false,
    val isGeneratingAiImage: Boolean = false,
    val isGeneratingAudio: Boolean = false,
    val isAddingToAnki: Boolean = false,
    val addedToAnki: Boolean = false,
) {
    /**
     * getOrNull yields null for -1 or any out-of-range index, such as 2 with two entries.
     */
    val currentMnemonic: String?
        get() = mnemonicHistory.getOrNull(mnemonicHistoryIndex)
}
