/*
 * Drives push-to-talk speech input as a small state machine whose values Compose reads as
 * read-only State. pressStart checks microphone permission and model readiness, then starts
 * GigaamEngine recording, moving from Idle to Recording or to Failed. pressEnd moves from
 * Recording to Transcribing, finishes on the given scope, and returns to Idle or Failed. Only
 * dismissFailure leads out of Failed, so calls must go start, end, then dismiss after an error.
 */
package com.norvitra.rmk.client

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat

import com.ralvalor.speech.GigaamEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AndroidSpeechCoordinator(
    private val context: Context,
    private val scope: CoroutineScope,
    initialAccentColor: Color,
) : SpeechCoordinator {
    private val mutablePhase = mutableStateOf(SpeechPhase.Idle)
    private val mutableStatus = mutableStateOf("Готов")
    private val mutableAccentColor = mutableStateOf(initialAccentColor)
    private val mutableRecipientName = mutableStateOf<String?>(null)

    override val phase: State<SpeechPhase> = mutablePhase
    override val status: State<String> = mutableStatus
    override val accentColor: State<Color> = mutableAccentColor
    override val recipientName: State<String?> = mutableRecipientName

    override fun pressStart(accentColor: Color, recipientName: String?) {
        // Presses are ignored while recording, transcribing or failed, so a second start cannot
        // restart the engine.
        if (mutablePhase.value != SpeechPhase.Idle) return

        // Accent colour and recipient are set before the checks, so they change even when the
        // start then fails.
        mutableAccentColor.value = accentColor
        mutableRecipientName.value = recipientName

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mutableStatus.value = "Разрешите доступ к микрофону в настройках Android"
            mutablePhase.value = SpeechPhase.Failed
            return
        }

        if (!GigaamEngine.isModelReady()) {
            mutableStatus.value = "Модель распознавания не готова"
            mutablePhase.value = SpeechPhase.Failed
            return
        }

        if (GigaamEngine.startRecording()) {
            mutablePhase.value = SpeechPhase.Recording
        } else {
            mutableStatus.value = "Микрофон сейчас занят"
            mutablePhase.value = SpeechPhase.Failed
        }
    }

    override fun pressEnd(onRecognized: (String) -> Unit) {
        if (mutablePhase.value != SpeechPhase.Recording) return

        // Setting Transcribing before the launch makes a repeated pressEnd return early instead of
        // transcribing twice.
        mutablePhase.value = SpeechPhase.Transcribing
        scope.launch {
            runCatching {
                // Only the transcription runs on the IO dispatcher; the phase updates after it run
                // in the scope's own context.
                withContext(Dispatchers.IO) {
                    GigaamEngine.stopAndTranscribe()
                }
            }.onSuccess { text ->
                if (text.isNotBlank()) {
                    // A blank result skips the callback but still ends in Idle, not Failed.
                    onRecognized(text)
                }
                mutablePhase.value = SpeechPhase.Idle
            }.onFailure { error ->
                mutableStatus.value = error.message ?: "Не удалось распознать запись"
                mutablePhase.value = SpeechPhase.Failed
            }
        }
    }

    override fun dismissFailure() {
        if (mutablePhase.value == SpeechPhase.Failed) {
            mutablePhase.value = SpeechPhase.Idle
        }
    }
}
