package com.example.ui.util

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Focus feedback for D-pad / TV remotes: while the following clickable holds focus, the element
 * grows to focusScale and gets a glowColor outline in its shape. Adds no focus stop of its own.
 */
fun Modifier.dpadFocusable(shape: Shape, glowColor: Color, focusScale: Float = 1.05f): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (focused) focusScale else 1f, label = "dpadFocusScale")
    this
        .onFocusChanged { focused = it.hasFocus }
        .scale(scale)
        .then(if (focused) Modifier.border(2.dp, glowColor, shape) else Modifier)
}
