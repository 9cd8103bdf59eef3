/*
 * When invoked, writes its fixed value into the shared selection state, replacing the previous
 * one.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectChipValueAction(
    private val value: String,
    private val selectedValueState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedValueState.value = value
    }
}
