package com.example.ui

import android.widget.Toast

/**
 * Shows a short toast with the application context; file-private, so no clash.
 */
private suspend fun AppViewModel.checkForUpdatesForAllSongs() {
    Toast.makeText(getApplication(), "ارتباط با سرور بروزرسانی برقرار نشد.", Toast.LENGTH_SHORT).show()
}
