/*
 * Names the states of a speech capture, including failure.
 */
package com.norvitra.rmk.client

enum class SpeechPhase {
    Idle,
    Recording,
    Transcribing,
    Failed,
}
