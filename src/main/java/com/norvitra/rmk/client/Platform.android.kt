/*
 * Android hooks for the shared client. Compose helpers remember an encrypted key-value store, the
 * debuggable flag and a dialer callback for each context. A factory builds an OkHttp-backed Ktor
 * client with JSON negotiation, and a wall-clock reader returns epoch milliseconds.
 */
package com.norvitra.rmk.client

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

@Composable
fun rememberPlatformStore(): KeyValueStore {
    val context = LocalContext.current.applicationContext
    // Using the application context ties the store to the app rather than to a single activity.
    return remember(context) { AndroidEncryptedStore(context) }
}

@Composable
fun platformIsDebugBuild(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}

@Composable
fun rememberPhoneDialer(): (String) -> Unit {
    val context = LocalContext.current
    return remember(context) {
        { rawPhone ->
            val phone = normalizeRussianPhone(rawPhone)
            // Numbers that do not normalize to ten national digits are ignored without feedback.
            if (phone != null) {
                // "+$phone" turns 79123456789 into the dial string +79123456789.
                val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+$phone", null))
                context.startActivity(intent)
            }
        }
    }
}

fun createPlatformHttpClient(): HttpClient =
    HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(
                Json {
                    encodeDefaults = true
                    // Lets responses that carry extra fields still decode.
                    ignoreUnknownKeys = true
                    isLenient = true
                },
            )
        }
    }

fun currentEpochMilliseconds(): Long = System.currentTimeMillis()
