/*
 * Shows the current review card's question and answer HTML at full width with 20 dp padding. The
 * HTML, media files, answer visibility and media nonce come from the session, and the answer text
 * and chosen image URLs come from the card. Two MutableState holders carry the selected text and a
 * selection-request function back to the caller.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being an extension on ColumnScope, it can only be called inside a Column, and it keeps no state
 * of its own.
 */
@Composable
internal fun ColumnScope.ReviewCardColumn(
    session: ReviewSessionState,
    card: CardState,
    selectedTextForImageSearch: MutableState<String?>,
    requestSelectedTextForImageSearch: MutableState<(((String?) -> Unit) -> Unit)?>,
) {
    // Each selection change overwrites selectedTextForImageSearch. The request function is stored
    // as given, so its holder can later call it with its own callback to receive the selection.
    ReviewCardHtml(
        questionHtml = session.questionHtml,
        answerHtml = session.answerHtml,
        answerText = card.back,
        selectedImageUrls = card.selectedImageUrls,
        mediaFiles = session.mediaFiles,
        isAnswerVisible = session.isAnswerVisible,
        mediaAccessNonce = session.mediaAccessNonce,
        onSelectedTextChanged = { selectedTextForImageSearch.value = it },
        onRequestSelectedTextReady = { requestSelectedTextForImageSearch.value = it },
        modifier = Modifier.fillMaxWidth().padding(20.dp),
    )
}
