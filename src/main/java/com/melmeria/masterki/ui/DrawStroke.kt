/*
 * Holds one drawn stroke: its points, pixel width and color.
 */
package com.melmeria.masterki.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class DrawStroke(
    val points: List<Offset>,
    val widthPx: Float,
    val color: Color
)
