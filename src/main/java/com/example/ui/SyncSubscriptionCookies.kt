package com.example.ui

/**
 * Delegates entirely to the model's syncCookiesToCookieManager.
 */
private fun syncSubscriptionCookies(model: AppViewModel) {
    model.syncCookiesToCookieManager()
}
