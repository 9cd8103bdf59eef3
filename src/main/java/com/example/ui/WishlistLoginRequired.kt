/*
 * Shows a short toast asking the user to log in first.
 */
package com.example.ui

import android.widget.Toast

internal fun AppViewModel.wishlistLoginRequired() {
    Toast.makeText(getApplication(), "ابتدا لاگین کنید", Toast.LENGTH_SHORT).show()
}
