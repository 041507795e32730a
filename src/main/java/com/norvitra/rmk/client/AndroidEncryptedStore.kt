/*
 * Stores string key-value pairs for the client in encrypted shared preferences, implementing
 * KeyValueStore. Keys are encrypted deterministically with AES256-SIV and values with AES256-GCM,
 * under a master key.
 */
package com.norvitra.rmk.client

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal class AndroidEncryptedStore(
    context: Context,
) : KeyValueStore {
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "client_multiplatform_store",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
