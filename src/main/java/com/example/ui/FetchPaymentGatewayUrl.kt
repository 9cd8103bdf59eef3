/*
 * Resolves a payment link for a subscription plan by reusing or renewing a web session cookie,
 * loading the plan page to read its honey_ field name, then posting a gateway form and pulling a
 * gateway/send path out of the reply. Every failure path, including a missing cookie, no match or
 * any exception, falls back to the plan page URL.
 */
package com.example.ui

internal suspend fun AppViewModel.fetchPaymentGatewayUrl(planId: Int): String {
    val baseUrl = "https://prdl.ir/panel/subscription/$planId"
    // Redirects are not followed, so a redirect response is read as it is. Both timeouts are six
    // seconds.
    val client = okhttp3.OkHttpClient.Builder()
        .followRedirects(false)
        .connectTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    fun fetchSubscriptionPage(cookie: String): String {
        val req = okhttp3.Request.Builder()
            .url(baseUrl)
            .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
            .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
            .header("Sec-CH-UA-Mobile", "?1")
            .header("Sec-CH-UA-Platform", "\"Android\"")
            .header("Cookie", cookie)
            .build()
        // Blocks the calling thread. A null body becomes an empty string, which later matches
        // nothing.
        return client.newCall(req).execute().body?.string() ?: ""
    }

    // Prefers the per-user key and falls back to the shared key only when the first one is blank.
    fun getStoredPassword(prefs: android.content.SharedPreferences, username: String): String {
        var pass = prefs.getString("secure_password_$username", "") ?: ""
        if (pass.isBlank()) {
            pass = prefs.getString("saved_password", "") ?: ""
        }
        return pass
    }

    try {
        val user = _currentUser.value
        val prefs = com.example.utils.SecurityUtils.getEncryptedPrefs(getApplication())

        // The in-memory cookie wins over the persisted one. Both are reread after each login call
        // so that any cookie that call stored is picked up.
        var cookie = storedCookieString ?: prefs.getString("last_cookie_string", "") ?: ""
        if (cookie.isBlank()) {
            if (user != null) {
                val storedPass = getStoredPassword(prefs, user.username)
                if (storedPass.isNotBlank()) {
                    performWebLoginAndGetRemainingDays(user.username, storedPass)
                    cookie = storedCookieString ?: prefs.getString("last_cookie_string", "") ?: ""
                }
            }
        }

        // With no cookie even after the login attempt, the POST would carry no session, so the
        // plan page URL is returned.
        if (cookie.isBlank()) return baseUrl

        // A page that mentions login in either language but not gateway is treated as a lapsed
        // session and is fetched once more after a single re-login.
        var html = fetchSubscriptionPage(cookie)

        // 2. Check if session expired
        if ((html.contains("login") || html.contains("ورود")) && !html.contains("gateway")) {
            if (user != null) {
                val storedPass = getStoredPassword(prefs, user.username)
                if (storedPass.isNotBlank()) {
                    performWebLoginAndGetRemainingDays(user.username, storedPass)
                    cookie = storedCookieString ?: prefs.getString("last_cookie_string", "") ?: ""
                    html = fetchSubscriptionPage(cookie)
                }
            }
        }

        // 3. Extract honey_ field
        val honeyMatch = Regex("name=\"(honey_[^\"]+)\"").find(html)
        // If no honey_ input is found, the fixed name honey_field is posted instead.
        val honeyName = honeyMatch?.groupValues?.get(1) ?: "honey_field"

        // 4. Gateway ID
        val gatewayId = 5

        // 5. Send POST request to generate payment link!
        val apiUrl = "https://prdl.ir/ProjectFiles/HttpRequests/client/subscription.php?id=$planId"
        // The honey_ field and discount are sent empty alongside the gateway number.
        val requestBody = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart(honeyName, "")
            .addFormDataPart("gateway", gatewayId.toString())
            .addFormDataPart("discount", "")
            .build()

        val postReq = okhttp3.Request.Builder()
            .url(apiUrl)
            .post(requestBody)
            .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
            .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
            .header("Sec-CH-UA-Mobile", "?1")
            .header("Sec-CH-UA-Platform", "\"Android\"")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Referer", baseUrl)
            .header("Cookie", cookie)
            .build()

        // The HTTP status is not checked; only the body text is searched.
        val response = client.newCall(postReq).execute()
        val resBody = response.body?.string() ?: ""
        
        // Match gateway/send/XXX
        val urlMatch = Regex("https://prdl\\.ir/gateway/send/\\d+").find(resBody)
            ?: Regex("gateway/send/\\d+").find(resBody)

        // The absolute pattern is tried first. A bare relative match such as gateway/send/42 gets
        // the site prefix prepended.
        if (urlMatch != null) {
            val fullUrl = urlMatch.value
            return if (fullUrl.startsWith("http")) fullUrl else "https://prdl.ir/$fullUrl"
        }

        return baseUrl

    } catch (e: Exception) {
        e.printStackTrace()
        return baseUrl
    }
}
