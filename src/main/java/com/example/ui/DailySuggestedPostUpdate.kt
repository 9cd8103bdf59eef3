package com.example.ui

import com.example.data.ContentEntity
import kotlin.jvm.internal.Ref

/**
 * Publishes whatever the ref holds when called; a null element clears the suggestion.
 */
internal fun AppViewModel.updateDailySuggestedPost(chosenPost: Ref.ObjectRef<ContentEntity?>) {
    _dailySuggestedPost.value = chosenPost.element
}
