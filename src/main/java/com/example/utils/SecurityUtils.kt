package com.example.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

object SecurityUtils {
    private const val PREFS_NAME = "secure_prefs"

    @Volatile
    private var encryptedPrefs: SharedPreferences? = null

    /**
     * The app's encrypted preferences (passwords, session cookie). Where the device has no Android
     * key store (e.g. a JVM test host), plain private preferences of the same name are returned.
     */
    fun getEncryptedPrefs(context: Context): SharedPreferences {
        encryptedPrefs?.let { return it }
        val appContext = context.applicationContext
        if (!isKeyStoreAvailable()) {
            return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        return synchronized(this) {
            encryptedPrefs ?: EncryptedSharedPreferences.create(
                appContext,
                PREFS_NAME,
                MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).also { encryptedPrefs = it }
        }
    }

    private fun isKeyStoreAvailable(): Boolean = try {
        KeyStore.getInstance("AndroidKeyStore").load(null)
        true
    } catch (e: Exception) {
        false
    }
}
