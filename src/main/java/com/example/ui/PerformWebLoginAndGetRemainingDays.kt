/*
 * Logs a user into the web panel and returns a pair: whether the subscription status could be
 * parsed, and the remaining days. It posts the credentials first. If the body shows a
 * session-limit refusal, it tries to recover a session by one of two routes: a restart and then a
 * password retry on the failure page, or a repost with session-closing fields. The last non-empty
 * Set-Cookie list becomes the cookie string. That string is stored on the model and in encrypted
 * preferences, used to clean duplicate sessions, and sent to the dashboard and, if needed, the buy
 * page. All calls use blocking OkHttp `execute`, so the caller's dispatcher must allow blocking
 * I/O.
 */
package com.example.ui

suspend fun performWebLoginAndGetRemainingDays(username: String, password: String, model: AppViewModel): Pair<Boolean, Int> {
    // Perform the web login with browser-like headers
    val formBody = okhttp3.FormBody.Builder()
        .add("username", username)
        .add("password", password)
        .build()
    val loginRequest = okhttp3.Request.Builder()
        .url("https://prdl.ir/ProjectFiles/HttpRequests/client/login.php?redirect=1")
        .post(formBody)
        .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
        .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
        .header("Sec-CH-UA-Mobile", "?1")
        .header("Sec-CH-UA-Platform", "\"Android\"")
        .header("X-Requested-With", "XMLHttpRequest")
        .build()

    // Redirects are off so that the login response's own body and Set-Cookie headers are read, not
    // those of the page it redirects to.
    val loginClient = okhttp3.OkHttpClient.Builder()
        .followRedirects(false)
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    val loginResponse = loginClient.newCall(loginRequest).execute()
    // A missing body becomes an empty string, so none of the marker checks match and the header
    // cookies are used as they are.
    val loginBody = loginResponse.body?.string() ?: ""
    var setCookies = loginResponse.headers("Set-Cookie")

    // Credential-error markers end the login with a user-facing exception before anything is
    // stored.
    if (loginBody.contains("اطلاعات وارد شده صحیح نیست") || loginBody.contains("مسدود شده")) {
        throw Exception("نام کاربری یا رمز عبور اشتباه است.")
    }

    // Any of these markers means the login was refused rather than the credentials rejected. Only
    // this branch can replace `setCookies`.
    if (loginBody.contains("loginfailed") || loginBody.contains("نشست") || loginBody.contains("همزمان") || loginBody.contains("محدودیت") || loginBody.contains("سقف")) {
        // The login was refused; look for the loginfailed page link in the response
        val failMsgUrlRegex = "https://prdl\\.ir/loginfailed/[a-zA-Z0-9=]+".toRegex()
        var loginFailUrl = failMsgUrlRegex.find(loginBody)?.value
        if (loginFailUrl == null) {
            // This fallback matches a relative failure link when no absolute one is present.
            loginFailUrl = "loginfailed/[a-zA-Z0-9=]+".toRegex().find(loginBody)?.value
        }

        if (loginFailUrl != null) {
            var failPageUrl = loginFailUrl
            if (!failPageUrl.startsWith("http")) {
                // A relative match such as "/loginfailed/Ab1=" loses its leading slash and gets
                // the site root prefixed.
                failPageUrl = "https://prdl.ir/" + failPageUrl.removePrefix("/")
            }
            // Only the name=value part of each Set-Cookie header is kept. For example, "a=1;
            // Path=/" and "b=2; HttpOnly" join to "a=1; b=2".
            val partialCookieStr = setCookies.joinToString("; ") { it.substringBefore(";") }
            val restartReq = okhttp3.Request.Builder()
                .url("$failPageUrl?restart")
                .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
                .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
                .header("Sec-CH-UA-Mobile", "?1")
                .header("Sec-CH-UA-Platform", "\"Android\"")
                .apply {
                    if (partialCookieStr.isNotBlank()) {
                        header("Cookie", partialCookieStr)
                    }
                }
                .build()
            val restartResp = loginClient.newCall(restartReq).execute()
            val restartCookies = restartResp.headers("Set-Cookie")
            restartResp.close()
            // Cookie lists are replaced, never merged. An empty restart response keeps the cookies
            // from the refused login.
            if (restartCookies.isNotEmpty()) {
                setCookies = restartCookies
            }

            val combinedCookieStr = setCookies.joinToString("; ") { it.substringBefore(";") }

            // The retry posts only the password, to the failure page with "?login", along with
            // whichever cookies are current.
            val retryFormBody = okhttp3.FormBody.Builder()
                .add("password", password)
                .build()

            val retryRequest = okhttp3.Request.Builder()
                .url("$failPageUrl?login")
                .post(retryFormBody)
                .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
                .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
                .header("Sec-CH-UA-Mobile", "?1")
                .header("Sec-CH-UA-Platform", "\"Android\"")
                .header("X-Requested-With", "XMLHttpRequest")
                .apply {
                    if (combinedCookieStr.isNotBlank()) {
                        header("Cookie", combinedCookieStr)
                    }
                }
                .build()

            // Only the retry's cookies are used. The body is never read, and the response is
            // closed to free the connection.
            val retryResponse = loginClient.newCall(retryRequest).execute()
            val retryCookies = retryResponse.headers("Set-Cookie")
            retryResponse.close()
            if (retryCookies.isNotEmpty()) {
                setCookies = retryCookies
            }
        } else {
            // If no loginfailed url matched, log in again asking the server to close the other sessions
            val forcedFormBody = okhttp3.FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("kill_session", "1")
                .add("close_sessions", "1")
                .add("kill", "1")
                .build()
            // This request reposts the full credentials to the login endpoint with extra
            // session-closing fields.
            val killSessionReq = okhttp3.Request.Builder()
                .url("https://prdl.ir/ProjectFiles/HttpRequests/client/login.php?redirect=1")
                .post(forcedFormBody)
                .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
                .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
                .header("Sec-CH-UA-Mobile", "?1")
                .header("Sec-CH-UA-Platform", "\"Android\"")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
            val killResp = loginClient.newCall(killSessionReq).execute()
            val killCookies = killResp.headers("Set-Cookie")
            killResp.close()
            if (killCookies.isNotEmpty()) {
                setCookies = killCookies
            } else {
                // fallback to the original login
                val fallbackResp = loginClient.newCall(loginRequest).execute()
                val fallbackCookies = fallbackResp.headers("Set-Cookie")
                fallbackResp.close()
                if (fallbackCookies.isNotEmpty()) {
                    setCookies = fallbackCookies
                }
            }
        }
    }

    // Manually combine ALL cookies that we accumulated
    val cookieString = setCookies.joinToString("; ") { it.substringBefore(";") }

    // A blank cookie string skips storage and cleanup, yet the dashboard is still requested with
    // an empty Cookie header.
    if (cookieString.isNotBlank()) {
        model.storedCookieString = cookieString
        // A preferences failure is only logged. The login goes on with the value held on the
        // model.
        try {
            com.example.utils.SecurityUtils.getEncryptedPrefs(model.getApplication<android.app.Application>())
                .edit()
                .putString("last_cookie_string", cookieString)
                .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // This client follows redirects so the dashboard and buy requests yield the final page HTML.
    val fetchClient = okhttp3.OkHttpClient.Builder()
        .followRedirects(true)
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    // Clean duplicate sessions before reading the dashboard
    if (cookieString.isNotBlank()) {
        // Duplicate sessions are cleaned before the dashboard is fetched, using the same cookie
        // string and client.
        model.cleanDuplicateSessions(cookieString, fetchClient)
    }

    val req = okhttp3.Request.Builder()
        .url("https://prdl.ir/panel/dashboard")
        .header("Cookie", cookieString)
        .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
        .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
        .header("Sec-CH-UA-Mobile", "?1")
        .header("Sec-CH-UA-Platform", "\"Android\"")
        .build()

    var fetchRes = fetchClient.newCall(req).execute()
    var fetchHtml = fetchRes.body?.string() ?: ""
    // The model returns a pair whose first value says whether parsing succeeded; the second value
    // is the day count.
    var parsedRemainingDays = model.parseSubscriptionStatusFromHtml(fetchHtml)
    
    // Check the buy page for the subscription status if the dashboard is not parseable
    if (!parsedRemainingDays.first) {
        // Errors from the buy page are swallowed, so the dashboard result stands.
        try {
            val ordersReq = okhttp3.Request.Builder()
                .url("https://prdl.ir/panel/buy")
                .header("Cookie", cookieString)
                .header("User-Agent", com.example.utils.DeviceUtils.getUserAgent())
                .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
                .header("Sec-CH-UA-Mobile", "?1")
                .header("Sec-CH-UA-Platform", "\"Android\"")
                .build()
            val ordersRes = fetchClient.newCall(ordersReq).execute()
            val ordersHtml = ordersRes.body?.string() ?: ""
            val checkRemainingDays = model.parseSubscriptionStatusFromHtml(ordersHtml)
            // The buy page result replaces the dashboard one only when it parsed.
            if (checkRemainingDays.first) {
                parsedRemainingDays = checkRemainingDays
            }
        } catch (bre: Exception) {
            // Ignore
        }
    }

    // Run the follow-up work on the main thread
    try {
        // `webLoginCleanup` runs on the main dispatcher. Its exceptions are swallowed so the
        // parsed result is still returned.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            webLoginCleanup(model)
        }
    } catch (cleanupEx: Exception) {
        // Ignore cleanup exceptions
    }

    // If neither page parsed, this is the dashboard pair with `false` first.
    return parsedRemainingDays
}
