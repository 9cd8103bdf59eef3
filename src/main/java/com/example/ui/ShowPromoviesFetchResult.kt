package com.example.ui

internal fun AppViewModel.showPromoviesFetchResult(
    context: android.content.Context,
    errorMessage: kotlin.jvm.internal.Ref.ObjectRef<String?>,
    importedCount: kotlin.jvm.internal.Ref.IntRef
) {
    // An error toast takes precedence. With zero imports, a toast appears only if a search was
    // applied.
    if (errorMessage.element != null) {
        android.widget.Toast.makeText(context, errorMessage.element, android.widget.Toast.LENGTH_LONG).show()
    } else if (importedCount.element == 0) {
        if (appliedSearchQuery.value.isNotBlank()) {
            android.widget.Toast.makeText(context, "موردی یافت نشد.", android.widget.Toast.LENGTH_SHORT).show()

        }
    }
}
