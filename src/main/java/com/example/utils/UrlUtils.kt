package com.example.utils

import android.content.Context
import android.net.Uri
import com.example.data.UserEntity
import java.net.URLEncoder

object UrlUtils {
    /**
     * Injects credentials into a media link for authentication.
     * Prevents injecting if credentials already exist in the URI.
     */
    fun formatAuthenticatedUrl(rawUrl: String, user: UserEntity?, context: Context): String {
        // Clean out existing custom fragment parameters if any
        val cleanRaw = rawUrl.substringBefore("#ss").substringBefore("&ss=1").trim()
        if (user == null || user.username.isBlank()) {
            return cleanRaw
        }

        // Retrieve password from EncryptedSharedPreferences if saved, fall back to user.password otherwise
        val securePrefs = SecurityUtils.getEncryptedPrefs(context)
        val securePassword = securePrefs.getString("secure_password_" + user.username, "") ?: ""
        val actualPassword = if (securePassword.isNotBlank()) securePassword else user.password

        if (actualPassword.isBlank()) {
            return cleanRaw
        }

        // Inject credentials if it is HTTP/HTTPS
        if (cleanRaw.startsWith("http://", ignoreCase = true) || cleanRaw.startsWith("https://", ignoreCase = true)) {
            try {
                val uri = Uri.parse(cleanRaw)
                val host = uri.host ?: return cleanRaw

                // If URI already contains User-Info (credentials), do not duplicate
                if (!uri.userInfo.isNullOrEmpty()) {
                    return cleanRaw
                }

                val scheme = uri.scheme ?: "https"
                val port = if (uri.port != -1) ":${uri.port}" else ""
                val remaining = cleanRaw.substringAfter("$host$port")

                val encodedUsername = URLEncoder.encode(user.username, "UTF-8").replace("+", "%20")
                val encodedPassword = URLEncoder.encode(actualPassword, "UTF-8").replace("+", "%20")

                return "$scheme://$encodedUsername:$encodedPassword@$host$port$remaining"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return cleanRaw
    }
}
