/*
 * Removes all WebView cookies and flushes the cookie store, printing any exception so logout
 * continues.
 */
package com.example.ui

class LogoutClearCookies() {
  suspend operator fun invoke() {
    try {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    } catch (e: Exception) {
        e.printStackTrace()
    }
  }
}
