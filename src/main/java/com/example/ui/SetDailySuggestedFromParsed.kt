/*
 * Sets the parsed data's content as the daily suggested post, replacing the earlier value.
 */
package com.example.ui

import com.example.utils.PrmzParsedData

internal fun AppViewModel.setDailySuggestedFromParsed(
    parsed: PrmzParsedData
) {
    _dailySuggestedPost.value = parsed.content
}
