/*
 * Sets the given entity as the daily suggested post, replacing the earlier value.
 */
package com.example.ui

import com.example.data.ContentEntity

internal fun AppViewModel.setDailySuggestedPost(
    entity: ContentEntity
) {
    _dailySuggestedPost.value = entity
}
