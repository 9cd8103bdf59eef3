/*
 * Forwards cookie syncing to the model's cookie manager sync and adds no logic of its own.
 */
package com.example.ui

internal fun syncSubscriptionCookies(model: AppViewModel) {
    model.syncCookiesToCookieManager()
}
