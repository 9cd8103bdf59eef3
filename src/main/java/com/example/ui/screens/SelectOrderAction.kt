package com.example.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Chip click handler; writing the shared state moves the highlight to this chip.
 */
internal class SelectOrderAction(
    private val value: String,
    private val selectedOrdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedOrdState.value = value
    }
}
