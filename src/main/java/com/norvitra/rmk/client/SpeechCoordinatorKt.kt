@file:JvmName("SpeechCoordinatorKt")

package com.norvitra.rmk.client

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reading this local without a provided coordinator throws instead of silently using a default.
 */
val LocalSpeechCoordinator = staticCompositionLocalOf<SpeechCoordinator> {
    error("SpeechCoordinator is not installed")
}
