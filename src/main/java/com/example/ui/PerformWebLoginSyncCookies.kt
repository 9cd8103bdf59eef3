/*
 * Runs the model's cookie sync into the cookie manager and nothing else.
 */
package com.example.ui

class PerformWebLoginSyncCookies(
    private val model: AppViewModel
) {
  suspend operator fun invoke() {
    model.syncCookiesToCookieManager()
  }
}
