/*
 * Shows a short toast, via the application context, with a fixed message that this is the newest
 * version.
 */
package com.example.ui

import android.app.Application
import android.widget.Toast

fun AppViewModel.showLatestVersionToast() {
    Toast.makeText(
        getApplication<Application>(),
        "شما از جدیدترین نسخه برنامه (نسخه 2.1) استفاده می‌کنید.",
        Toast.LENGTH_SHORT
    ).show()
}
