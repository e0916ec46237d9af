/*
 * Provides the finger-drawing pieces: text labels for the drawing controls, a Compose canvas that
 * records drags as strokes, and a renderer that turns the same strokes into PNG bytes. The canvas
 * adds a DrawStroke when a drag starts and extends the last stroke on each move. Its size callback
 * gives the caller the pixel size to pass to renderDrawingToPng, so the saved image matches the
 * screen. Both drawing paths render a one-point stroke as a filled dot of the stroke width and
 * longer strokes as round-capped polylines, and both use white as the background and eraser
 * colour.
 */
package com.melmeria.masterki.ui

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream

@Composable
internal fun EraserToggleContent(eraserOn: MutableState<Boolean>) {
    // The state is read during composition, so setting eraserOn.value anywhere relabels this text.
    Text(if (eraserOn.value) "Eraser: on" else "Eraser: off")
}

@Composable
internal fun UndoLabel() {
    Text("Undo")
}

@Composable
internal fun CancelLabel() {
    Text("Cancel")
}

@Composable
internal fun SaveLabel(isUploading: Boolean) {
    // While uploading, the spinner, an 8 dp gap and the text are emitted together into the
    // caller's content slot.
    if (isUploading) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("Saving...")
    } else {
        Text("Save")
    }
}

/** The eraser paints white, the colour of the canvas and of the saved image's background. */
private val EraserColor = Color.White

/**
 * Finger drawing surface. Each drag adds one [DrawStroke] to strokes, in canvas pixels, with the
 * current width and colour; the measured size is reported through onCanvasSized.
 */
@Composable
internal fun DrawingCanvas(
    strokes: SnapshotStateList<DrawStroke>,
    strokeWidthPx: Float,
    selectedColor: Color,
    eraserOn: Boolean,
    modifier: Modifier = Modifier,
    onCanvasSized: (IntSize) -> Unit,
) {
    // The gesture handler outlives recompositions, so it reads the latest brush through these.
    val currentWidth by rememberUpdatedState(strokeWidthPx)
    // An erase is an ordinary white stroke in the list; it covers earlier strokes rather than
    // removing them.
    val currentColor by rememberUpdatedState(if (eraserOn) EraserColor else selectedColor)
    Canvas(
        modifier =
            modifier
                .onSizeChanged(onCanvasSized)
                .pointerInput(strokes) {
                    // Keyed on strokes, the detector restarts only when a different list is
                    // passed; brush changes reach it through the updated-state reads above.
                    detectDragGestures(
                        onDragStart = { start ->
                            strokes.add(DrawStroke(points = listOf(start), widthPx = currentWidth, color = currentColor))
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            val last = strokes.lastIndex
                            if (last >= 0) {
                                // Storing a new element, instead of changing the old one, is what
                                // makes the SnapshotStateList notify the Canvas to redraw. Each
                                // move builds a new point list, so one move costs time in
                                // proportion to the stroke's length. If the list was emptied
                                // during a drag, moves are ignored until the next drag start.
                                strokes[last] = strokes[last].copy(points = strokes[last].points + change.position)
                            }
                        },
                    )
                },
    ) {
        // Reading strokes inside the draw block subscribes drawing to the list, so every add or
        // replacement triggers a redraw.
        for (stroke in strokes) {
            if (stroke.points.size == 1) {
                // A single point makes no visible path, so it becomes a dot whose diameter is the
                // stroke width; for example, a width of 12 px gives a radius of 6 px.
                drawCircle(stroke.color, radius = stroke.widthPx / 2f, center = stroke.points[0])
            } else {
                drawPath(
                    path = stroke.toComposePath(),
                    color = stroke.color,
                    style = Stroke(width = stroke.widthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

private fun DrawStroke.toComposePath(): Path =
    Path().apply {
        // The first point starts the subpath and each later point adds a straight segment; round
        // joins hide the corners between segments.
        points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
    }

/**
 * Draws the strokes on a white bitmap of the given size and returns it as PNG bytes; null for an
 * empty size or when encoding fails.
 */
internal fun renderDrawingToPng(strokes: List<DrawStroke>, size: IntSize): ByteArray? {
    // Bitmap.createBitmap rejects a zero or negative size, such as IntSize.Zero from a canvas that
    // was never measured.
    if (size.width <= 0 || size.height <= 0) return null
    // runCatching catches any Throwable, including a failed allocation for a large bitmap or the
    // check below, and the caller receives null.
    return runCatching {
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = android.graphics.Canvas(bitmap)
            // Without this fill the ARGB bitmap starts transparent, and white eraser strokes would
            // be saved as white marks on a transparent image.
            canvas.drawColor(EraserColor.toArgb())
            // One Paint is shared by all strokes, so colour, width and style are reset for every
            // stroke before it is drawn.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            for (stroke in strokes) {
                paint.color = stroke.color.toArgb()
                paint.strokeWidth = stroke.widthPx
                // A stroke with no points is skipped; on screen such a stroke produces an empty
                // path and draws nothing.
                val first: Offset = stroke.points.firstOrNull() ?: continue
                if (stroke.points.size == 1) {
                    paint.style = Paint.Style.FILL
                    // FILL draws a solid dot; the STROKE style would draw only a ring.
                    canvas.drawCircle(first.x, first.y, stroke.widthPx / 2f, paint)
                } else {
                    paint.style = Paint.Style.STROKE
                    val path = android.graphics.Path()
                    path.moveTo(first.x, first.y)
                    for (p in stroke.points.drop(1)) path.lineTo(p.x, p.y)
                    canvas.drawPath(path, paint)
                }
            }
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality value has no effect. A false result from compress
            // makes check throw, and runCatching turns that into null.
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "PNG encoding failed" }
            out.toByteArray()
        } finally {
            // The bitmap is recycled on both success and failure; the bytes have already been
            // copied out into a separate array.
            bitmap.recycle()
        }
    }.getOrNull()
}
