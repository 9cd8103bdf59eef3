package com.example.ui

import android.widget.Toast

/**
 * Shows a short toast with the application context when the update check fails.
 */
internal suspend fun AppViewModel.checkForUpdatesErrorToast() {
    Toast.makeText(getApplication(), "خطا در بررسی بروزرسانی: لطفاً اتصال اینترنت را بررسی کنید.", Toast.LENGTH_SHORT).show()
}
