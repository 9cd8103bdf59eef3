package com.example.ui

import android.widget.Toast

/**
 * File-private, so this same-named toast function does not clash with others.
 */
internal suspend fun AppViewModel.checkForUpdatesErrorToast() {
    Toast.makeText(getApplication(), "خطا در بررسی بروزرسانی: لطفاً اتصال اینترنت را بررسی کنید.", Toast.LENGTH_SHORT).show()
}
