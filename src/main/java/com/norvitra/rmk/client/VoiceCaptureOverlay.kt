/*
 * Draws a full-screen voice-input overlay whose content is chosen by the current SpeechPhase.
 * VoiceCaptureOverlay is the entry point: it blocks Back during the active phases and either draws
 * nothing, delegates to FullscreenVoiceState, or shows a tappable failure message.
 * FullscreenVoiceState lays a translucent scrim over the screen, swallows all touches and centres
 * VoiceWaveBars above a title. VoiceWaveBars animates five bars whose heights follow infinite
 * reverse-repeating float animations.
 */
package com.norvitra.rmk.client

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VoiceCaptureOverlay(
    phase: SpeechPhase,
    status: String,
    accentColor: Color,
    recipientName: String?,
    palette: ThemePalette,
    onDismissFailure: () -> Unit
) {
    val textColor = schemeTextColor(palette)

    // Back is swallowed while recording or transcribing is in progress.
    PlatformBackHandler(enabled = phase == SpeechPhase.Recording || phase == SpeechPhase.Transcribing) { }
    // Idle draws nothing, so callers can keep this composable in the tree all the time and just
    // change the phase. Only Recording forwards recipientName and the faster animation;
    // Transcribing always passes null, so the listener header never appears while transcribing.
    when (phase) {
        SpeechPhase.Idle -> Unit
        SpeechPhase.Recording -> FullscreenVoiceState(
            title = "Запись...",
            accentColor = accentColor,
            faster = true,
            recipientName = recipientName,
            palette = palette
        )
        SpeechPhase.Transcribing -> FullscreenVoiceState(
            title = "Распознаю...",
            accentColor = accentColor,
            faster = false,
            recipientName = null,
            palette = palette
        )
        // In this phase Back is not blocked. A tap anywhere on the scrim, including on the message
        // itself, calls onDismissFailure. The scrim uses the same 0.94 alpha as the active states.
        SpeechPhase.Failed -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.background.copy(alpha = 0.94f))
                .clickable(onClick = onDismissFailure),
            contentAlignment = Alignment.Center
        ) {
            // ifBlank covers both an empty status and a whitespace-only one, so the fallback
            // message is shown instead of an empty bubble.
            Text(
                text = status.ifBlank { "Голосовой ввод недоступен" },
                modifier = Modifier
                    .background(palette.roomsHeader.copy(alpha = 0.38f), RoundedCornerShape(12.dp))
                    .padding(18.dp),
                color = textColor,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun FullscreenVoiceState(
    title: String,
    accentColor: Color,
    faster: Boolean,
    recipientName: String?,
    palette: ThemePalette
) {
    val textColor = schemeTextColor(palette)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background.copy(alpha = 0.94f))
            // Consumes every pointer event so nothing underneath the overlay reacts.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // The loop has no exit condition and ends only when the pointer-input
                    // coroutine is cancelled, for example when the overlay leaves composition.
                    while (true) {
                        val event = awaitPointerEvent()
                        event.changes.forEach { it.consume() }
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The header appears only for a non-null, non-blank name. In practice that means only
        // during Recording.
        if (!recipientName.isNullOrBlank()) {
            Text(
                text = "Вас слушает $recipientName",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 24.dp, top = 56.dp, end = 24.dp),
                color = accentColor,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            VoiceWaveBars(accentColor = accentColor, faster = faster)
            Spacer(Modifier.height(16.dp))
            Text(
                text = title,
                color = textColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
private fun VoiceWaveBars(
    accentColor: Color,
    faster: Boolean
) {
    val transition = rememberInfiniteTransition(label = "voiceWaves")
    // With faster, durations grow by 70 ms per index: 350, 420, 490, 560 and 630 ms, so the bars
    // drift out of step. Otherwise every bar uses 600 ms and they all move together. Reverse mode
    // makes each bar swing from 0.2 up to 1 and back down.
    val levels = List(5) { index ->
        transition.animateFloat(
            initialValue = 0.2f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = if (faster) 350 + index * 70 else 600,
                    easing = FastOutSlowInEasing
                ),
                repeatMode = RepeatMode.Reverse
            ),
            label = "voiceBar$index"
        )
    }
    Row(
        modifier = Modifier.height(56.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // fillMaxHeight takes level.value as a fraction of the 56 dp row, so a bar ranges from 0.2
        // × 56 = 11.2 dp up to the full 56 dp. Reading the value here recomposes the bars on every
        // animation frame.
        levels.forEach { level ->
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .fillMaxHeight(level.value)
                    .background(accentColor.copy(alpha = if (faster) 0.95f else 0.75f), RoundedCornerShape(3.dp))
            )
        }
    }
}
