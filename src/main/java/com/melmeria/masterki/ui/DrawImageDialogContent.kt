/*
 * Builds the contents of a drawing dialog: a title, a brush preview with a size slider, eraser and
 * undo buttons, a colour palette, a square canvas, and Cancel and Save buttons. The caller owns
 * all the state: the stroke list, the eraser flag, the selected colour, the slider value and the
 * measured canvas size. This function only reads that state and writes it back as the user taps.
 * The canvas reports its pixel size through onCanvasSized. Save uses that size with the strokes in
 * renderDrawingToPng and hands any resulting bytes to onConfirm.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.melmeria.masterki.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * The slider writes sizePx, but the canvas is given strokeWidthPx and the preview dot is given
 * previewDotSizeDp as separate values. Whether the brush and the preview follow the slider
 * therefore depends on how the caller derives those two values.
 */
@Composable
internal fun DrawImageDialogContent(
    strokes: SnapshotStateList<DrawStroke>,
    strokeWidthPx: Float,
    previewDotSizeDp: Dp,
    eraserOn: MutableState<Boolean>,
    selectedColor: MutableState<Color>,
    sizePx: MutableFloatState,
    colors: List<Color>,
    canvasSize: MutableState<IntSize>,
    onDismiss: () -> Unit,
    isUploading: Boolean,
    onConfirm: (ByteArray) -> Unit,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Draw image",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Preview of the current brush; white while the eraser is on
            Box(
                modifier =
                    Modifier
                        .size(previewDotSizeDp)
                        .background(
                            color = if (eraserOn.value) Color.White else selectedColor.value,
                            shape = CircleShape,
                        ).border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
            )
            Text(
                text = "Brush size",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Steps count only the positions between the two ends, so 239 steps over 1 to 25 gives 241
        // stops spaced (25 - 1) / 240 = 0.1 apart. The value snaps to tenths such as 1.0, 1.1 and
        // 12.3.
        Slider(
            value = sizePx.floatValue,
            onValueChange = { sizePx.floatValue = it },
            modifier = Modifier.fillMaxWidth(),
            steps = 239,
            thumb = {
                Box(
                    modifier =
                        Modifier
                            .size(20.dp)
                            .background(MaterialTheme.colorScheme.primary, CircleShape),
                )
            },
            valueRange = 1f..25f,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Turning the eraser on makes the preview dot white and removes the highlight from
            // every palette swatch. Picking a colour turns it off again.
            OutlinedButton(onClick = { eraserOn.value = !eraserOn.value }) {
                EraserToggleContent(eraserOn)
            }
            // The stroke list is a snapshot list, so the enabled flag is recomputed whenever
            // strokes are added or removed. The isNotEmpty guard in onClick also keeps removeAt
            // from ever being called on an empty list. Each press removes only the most recently
            // added stroke.
            OutlinedButton(
                onClick = {
                    if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex)
                },
                enabled = strokes.isNotEmpty(),
            ) { UndoLabel() }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A swatch gets the thick primary border only when it matches the selected colour and
            // the eraser is off. While erasing, every swatch shows the thin outline, even though
            // selectedColor still holds the last choice.
            for (color in colors) {
                Box(
                    modifier =
                        Modifier
                            .size(26.dp)
                            .background(color, CircleShape)
                            .border(
                                width = if (selectedColor.value == color && !eraserOn.value) 2.dp else 1.dp,
                                color =
                                    if (selectedColor.value == color && !eraserOn.value) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.outline
                                    },
                                shape = CircleShape,
                            ).clickable {
                                selectedColor.value = color
                                eraserOn.value = false
                            },
                )
            }
        }
        // The canvas receives plain snapshot values of the colour and the eraser flag, not the
        // states themselves. A change to either recomposes this function and passes the new value
        // down. aspectRatio(1f) makes the canvas as tall as it is wide, and the size it reports is
        // what Save later renders into.
        DrawingCanvas(
            strokes = strokes,
            strokeWidthPx = strokeWidthPx,
            selectedColor = selectedColor.value,
            eraserOn = eraserOn.value,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp))
                    .background(Color.White),
            onCanvasSized = { canvasSize.value = it },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Cancel only calls onDismiss and leaves the strokes untouched. Any clearing of the
            // drawing is up to the caller.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
            ) { CancelLabel() }
            // Saving needs a drawing and a measured canvas to render into
            val canSave =
                !isUploading &&
                    strokes.isNotEmpty() &&
                    canvasSize.value.width > 0 &&
                    canvasSize.value.height > 0
            // renderDrawingToPng can return null; in that case onConfirm is not called and the
            // dialog simply stays open. While isUploading is true the button is disabled, and
            // SaveLabel is told so it can show the upload state.
            Button(
                onClick = { renderDrawingToPng(strokes, canvasSize.value)?.let(onConfirm) },
                modifier = Modifier.weight(1f),
                enabled = canSave,
            ) { SaveLabel(isUploading = isUploading) }
        }
    }
}
