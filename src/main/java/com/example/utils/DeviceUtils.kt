/*
 * Builds a display name and a browser-style User-Agent string from the device's build properties,
 * each computed once on first access and then reused.
 */
package com.example.utils

import android.os.Build

object DeviceUtils {

    /**
     * Returns e.g. "Vivo V2331F"
     */
    val deviceName: String by lazy {
        // Trimming happens before the empty check, so a whitespace-only value also falls back to
        // the default.
        val model = Build.MODEL?.trim().takeIf { !it.isNullOrEmpty() } ?: "Android Device"
        val brand = Build.MANUFACTURER?.trim().takeIf { !it.isNullOrEmpty() } ?: ""
        
        // The brand is prefixed only when the model doesn't already start with it, ignoring case:
        // brand "Vivo" with model "vivo V2331F" stays "vivo V2331F".
        if (brand.isNotEmpty() && !model.startsWith(brand, ignoreCase = true)) {
            "$brand $model"
        } else {
            model
        }
    }

    /**
     * Returns a standard modern webview User-Agent string for Android
     * e.g. "Mozilla/5.0 (Linux; Android 14; Pixel 8 Build/UQ1A.240105.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36"
     */
    private val cachedUserAgent: String by lazy {
        val model = Build.MODEL?.trim().takeIf { !it.isNullOrEmpty() } ?: "Mobile"
        val brand = Build.MANUFACTURER?.trim().takeIf { !it.isNullOrEmpty() } ?: ""
        // This uses the same brand-merging rule as deviceName, but with a different model
        // fallback.
        val fullModel = if (brand.isNotEmpty() && !model.startsWith(brand, ignoreCase = true)) {
            "$brand $model"
        } else {
            model
        }
        
        val version = Build.VERSION.RELEASE?.trim().takeIf { !it.isNullOrEmpty() } ?: "14"
        val id = Build.ID?.trim().takeIf { !it.isNullOrEmpty() } ?: "TP1A.220624.014"
        
        "Mozilla/5.0 (Linux; Android $version; $fullModel Build/$id) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36"
    }

    /**
     * Later calls reuse the string built on the first call.
     */
    fun getUserAgent(): String = cachedUserAgent
}
