/*
 * Click handler that stores the opposite of the checked flag fixed at construction under the
 * item's URL in a shared selection map.
 */
package com.example.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.utils.BatchDownloadItem

internal class BatchDownloadSelectToggle(
    private val selectedMap: SnapshotStateMap<String, Boolean>,
    private val item: BatchDownloadItem,
    private val isChecked: Boolean,
) : () -> Unit {
    override fun invoke() {
        selectedMap[item.url] = !isChecked
    }
}
