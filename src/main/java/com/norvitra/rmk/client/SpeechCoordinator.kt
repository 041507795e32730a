/*
 * Defines the speech input contract that the UI reads and drives: observable phase, status,
 * recipient and accent color, plus press start and end and failure dismissal, provided through a
 * composition local.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

interface SpeechCoordinator {
    val phase: State<SpeechPhase>
    val status: State<String?>
    val recipientName: State<String?>
    val accentColor: State<Color>

    fun pressStart(
        accentColor: Color,
        recipientName: String?,
    )

    fun pressEnd(onRecognized: (String) -> Unit)

    fun dismissFailure()
}

/**
 * Reading this local with no provider throws, so a coordinator must be provided above any
 * composable that uses it.
 */
val LocalSpeechCoordinator = staticCompositionLocalOf<SpeechCoordinator> {
    error("SpeechCoordinator is not installed")
}
