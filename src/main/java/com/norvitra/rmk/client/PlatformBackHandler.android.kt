/*
 * Sends the system back action to onBack through the AndroidX BackHandler, only while enabled is
 * true.
 */
package com.norvitra.rmk.client

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(
    enabled: Boolean,
    onBack: () -> Unit,
) {
    BackHandler(enabled = enabled, onBack = onBack)
}
