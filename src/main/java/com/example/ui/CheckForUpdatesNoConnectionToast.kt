package com.example.ui

import android.widget.Toast

/**
 * Shows a short toast with the application context.
 */
internal suspend fun AppViewModel.checkForUpdatesNoConnectionToast() {
    Toast.makeText(getApplication(), "ارتباط با سرور بروزرسانی برقرار نشد.", Toast.LENGTH_SHORT).show()
}
