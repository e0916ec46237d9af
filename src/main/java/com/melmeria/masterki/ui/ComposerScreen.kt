/*
 * Composer building blocks: the pager of draft cards, the phone-image source chooser, and the
 * prompt and drawing dialogs wrapped around their content composables. The pager and view model
 * meet in both directions: a changed currentCardIndex scrolls the pager, and the pager's current
 * page is reported through onSelectCardIndex. The dialogs keep their editing state with remember,
 * so it lasts only while the dialog is composed.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** The cards in a pager whose page follows currentCardIndex, with Add all above when there are several. */
@Composable
internal fun ComposerScreen(
    state: ComposerViewModel.ComposerUiState,
    page: @Composable PagerScope.(Int) -> Unit,
    onSelectCardIndex: (Int) -> Unit,
    onAddAllToAnki: () -> Unit,
) {
    // The page count is read from the cards list as needed, so adding or removing cards changes
    // the pager without new state; initialPage is used only the first time.
    val pagerState = rememberPagerState(initialPage = state.currentCardIndex) { state.cards.size }
    LaunchedEffect(state.currentCardIndex) {
        // The check stops a loop: after a swipe reports page 2 and the index comes back as 2, the
        // pager is already there and is not scrolled again.
        if (pagerState.currentPage != state.currentCardIndex) pagerState.scrollToPage(state.currentCardIndex)
    }
    // snapshotFlow emits the current page at start and then only on change, so each page is
    // reported once per change.
    LaunchedEffect(pagerState) { snapshotFlow { pagerState.currentPage }.collect { onSelectCardIndex(it) } }
    Column {
        // Add all shows only with two or more cards and is disabled while an add-all runs.
        if (state.cards.size > 1) {
            Button(
                onClick = onAddAllToAnki,
                enabled = !state.isAddingAllToAnki,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            ) { Text(if (state.isAddingAllToAnki) "Adding all..." else "Add all ${state.cards.size} to Anki") }
        }
        HorizontalPager(state = pagerState, pageContent = page)
    }
}

/** Where a phone image comes from: the gallery or the camera. */
@Composable
internal fun PhoneImageChooserDialog(isOpen: MutableState<Boolean>, onPickImage: () -> Unit, onTakePhoto: () -> Unit) {
    // A closed chooser composes nothing.
    if (!isOpen.value) return
    // Each button clears the flag before launching, so the dialog is gone when the picker or
    // camera opens; Take photo sits in the dismiss slot.
    AlertDialog(
        onDismissRequest = { isOpen.value = false },
        title = { Text("Add a phone image") },
        confirmButton = { TextButton(onClick = { isOpen.value = false; onPickImage() }) { Text("Choose image") } },
        dismissButton = { TextButton(onClick = { isOpen.value = false; onTakePhoto() }) { Text("Take photo") } },
    )
}

/** The AI image prompt dialog around [ImagePromptDialogContent], its field kept in step with the state's text. */
@Composable
internal fun ImagePromptDialog(
    state: ComposerViewModel.ComposerUiState,
    onPromptChange: (String) -> Unit,
    onGenerate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val text = state.imagePromptDialogText
    // Holds text plus cursor and has no key, so the user's selection survives recompositions; it
    // starts with the cursor at the end.
    val promptField = remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    LaunchedEffect(text) {
        // Replaces the field only when the state text differs, cursor at the end; when it already
        // matches, the user's cursor is kept.
        if (promptField.value.text != text) promptField.value = TextFieldValue(text, TextRange(text.length))
    }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            // ImagePromptDialogContent is built with its arguments and the result invoked at once.
            ImagePromptDialogContent(
                state.isGeneratingImagePrompt, focusRequester, keyboardController, onGenerate, onPromptChange, promptField,
            )()
        }
    }
}

/** The drawing dialog around [DrawImageDialogContent], holding the strokes and brush. */
@Composable
internal fun DrawDialog(isUploading: Boolean, onUpload: (ByteArray) -> Unit, onDismiss: () -> Unit) {
    // Strokes, tool and canvas size are remembered without keys; the dialog is composed only while
    // open, so a reopened dialog starts with an empty canvas and a black brush.
    val strokes = remember { mutableStateListOf<DrawStroke>() }
    val eraserOn = remember { mutableStateOf(false) }
    val colors = listOf(Color.Black, Color.Red, Color.Blue, Color(0xFF2E7D32), Color(0xFFF9A825))
    val selectedColor = remember { mutableStateOf(Color.Black) }
    // One size value serves both: times density for the stroke width and directly as dp for the
    // preview dot, e.g. 6 at density 2.625 gives 15.75 px strokes and a 6 dp dot, the same size on
    // screen.
    val sizePx = remember { mutableFloatStateOf(6f) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current.density
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            DrawImageDialogContent(
                strokes = strokes,
                strokeWidthPx = sizePx.floatValue * density,
                previewDotSizeDp = sizePx.floatValue.dp,
                eraserOn = eraserOn,
                selectedColor = selectedColor,
                sizePx = sizePx,
                colors = colors,
                canvasSize = canvasSize,
                onDismiss = onDismiss,
                isUploading = isUploading,
                onConfirm = onUpload,
            )
        }
    }
}
