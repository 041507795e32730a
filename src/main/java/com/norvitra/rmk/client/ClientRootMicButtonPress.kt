/*
 * Tracks one press-and-hold gesture on the microphone button, keeping the shared pressed state in
 * step with the callbacks.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Держит [pressed] и вызывает колбэки, пока палец прижат к кнопке. */
internal suspend fun AwaitPointerEventScope.awaitMicPress(
    pressed: MutableState<Boolean>,
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit,
) {
    // With requireUnconsumed false, a down already consumed by another handler still starts the
    // press.
    awaitFirstDown(requireUnconsumed = false)
    try {
        pressed.value = true
        onPressStart()
        waitForUpOrCancellation()
    } finally {
        pressed.value = false
        onPressEnd()
    }
}
