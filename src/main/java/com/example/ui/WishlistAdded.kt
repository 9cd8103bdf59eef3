/*
 * Shows a short toast saying the item was added to the wishlist.
 */
package com.example.ui

import android.widget.Toast

internal fun AppViewModel.wishlistAdded() {
    Toast.makeText(getApplication(), "به علاقه‌مندی‌ها اضافه شد", Toast.LENGTH_SHORT).show()
}
