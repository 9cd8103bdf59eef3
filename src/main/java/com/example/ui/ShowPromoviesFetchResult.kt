/*
 * Shows a long toast for any error. When nothing was imported, a short not-found toast appears
 * only if a search query is applied.
 */
package com.example.ui

internal fun AppViewModel.showPromoviesFetchResult(
    context: android.content.Context,
    errorMessage: String?,
    importedCount: Int
) {
    if (errorMessage != null) {
        android.widget.Toast.makeText(context, errorMessage, android.widget.Toast.LENGTH_LONG).show()
    } else if (importedCount == 0) {
        if (appliedSearchQuery.value.isNotBlank()) {
            android.widget.Toast.makeText(context, "موردی یافت نشد.", android.widget.Toast.LENGTH_SHORT).show()

        }
    }
}
