/*
 * Declares five loading stages, from sending to AI through finalizing cards.
 */
package com.melmeria.masterki.ui

enum class LoadingStep {
    SENDING_TO_AI,
    ANALYZING_TEXT,
    EXTRACTING_CONCEPTS,
    COMPOSING_CARDS,
    FINALIZING_CARDS
}
