/*
 * Shows a short toast saying the item was removed from the wishlist.
 */
package com.example.ui

import android.widget.Toast

internal fun AppViewModel.wishlistRemoved() {
    Toast.makeText(getApplication(), "از علاقه‌مندی‌ها حذف شد", Toast.LENGTH_SHORT).show()
}
