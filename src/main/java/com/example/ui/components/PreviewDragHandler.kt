/*
 * Moves the center of a crop rectangle as the user drags. The rectangle's size and center are
 * fractions of the box. Each pixel delta is divided by the box size, and the center is clamped so
 * the rectangle stays inside the frame.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

class PreviewDragHandler
    (
    private val boxW: Float,
    private val boxH: Float,
    private val cropWidthRatio: Float,
    private val cropHeightRatio: Float,
    private val cropCenterX: MutableFloatState,
    private val cropCenterY: MutableFloatState
)
{
    suspend operator fun invoke(scope: PointerInputScope)
    {
        // Example: with boxW 400, a 40px drag gives dxNorm 0.1. With cropWidthRatio 0.5, the
        // center is clamped to [0.25, 0.75]. With a ratio of 1.2, maxX is 0.4, which is below
        // halfW of 0.6, so X stays at 0.5.
        scope.detectDragGestures(onDrag = { change, dragAmount ->
            change.consume()
            val dxNorm = dragAmount.x / boxW
            val dyNorm = dragAmount.y / boxH
            val halfW = cropWidthRatio / 2f
            val maxX = 1f - halfW
            val halfH = cropHeightRatio / 2f
            val maxY = 1f - halfH
            // Keep the crop rectangle inside the frame; center it if it does not fit
            cropCenterX.floatValue = if (maxX >= halfW) (cropCenterX.floatValue + dxNorm).coerceIn(halfW, maxX) else 0.5f
            cropCenterY.floatValue = if (maxY >= halfH) (cropCenterY.floatValue + dyNorm).coerceIn(halfH, maxY) else 0.5f
        })
    }
}
