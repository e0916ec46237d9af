/*
 * Holds one pending card's text, chosen images, audio and mnemonic history.
 */
package com.melmeria.masterki.background

/**
 * The default index -1 lies outside the empty default history list.
 */
data class PendingReviewCard(
    val front: String = "",
    val back: String = "",
    val suggestedImagePrompt: String? = null,
    val selectedImageUrls: List<String> = emptyList(),
    val audioUrl: String? = null,
    val mnemonicHistory: List<String> = emptyList(),
    val mnemonicHistoryIndex: Int = -1,
    val addedToAnki: Boolean = false,
)
