/*
 * Wraps BasicTextField as a single-line input whose decorationBox draws the outline, background,
 * optional icon, placeholder and trailing slot around the editable text. The caller owns the text:
 * value and onValueChange pass straight through, so the field shows only what the caller stores
 * back. Keyboard options and actions also pass through unchanged, which is how each caller
 * attaches its own IME action, such as starting a search.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTheme

/**
 * One-line text field of the search and page-jump inputs: rounded outline, optional leading icon,
 * [placeholder] while empty and an optional trailing slot.
 */
@Composable
internal fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailing: @Composable () -> Unit = {}
) {
    val colors = AppTheme.colors
    // The caller's modifier goes on BasicTextField itself, so its width and padding apply to the
    // whole decorated row rather than only the inner text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
        cursorBrush = SolidColor(colors.primary),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        modifier = modifier,
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .background(colors.inputBackground, RoundedCornerShape(16.dp))
                    .border(1.dp, colors.inputBorder, RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When leadingIcon is null no space is reserved, and the text starts right at the
                // row's horizontal padding.
                if (leadingIcon != null) {
                    Icon(leadingIcon, contentDescription = null, tint = colors.textMuted, modifier = Modifier.size(20.dp).padding(end = 4.dp))
                }
                // The placeholder and the editable text share one start-aligned Box. The
                // placeholder is drawn first, underneath the text, and only while value is empty,
                // so it disappears with the first character.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) Text(placeholder, color = colors.textMuted, fontSize = 13.sp)
                    inner()
                }
                // Placed after the weighted Box, so the trailing content keeps its natural width
                // at the end of the row. The default empty lambda draws nothing.
                trailing()
            }
        }
    )
}
