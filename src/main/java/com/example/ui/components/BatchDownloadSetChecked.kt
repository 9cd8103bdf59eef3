/*
 * Stores the checkbox's new checked value under the item's URL in a shared map, so items with
 * equal URLs share one entry.
 */
package com.example.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.utils.BatchDownloadItem

internal class BatchDownloadSetChecked(
    private val selectedMap: SnapshotStateMap<String, Boolean>,
    private val item: BatchDownloadItem,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedMap[item.url] = checked
    }
}
