/*
 * Adds up a horizontal drag in the shared drag state and calls onClose when a gesture ends with a
 * net rightward offset above 70.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SettingsDrawerDragHandler(
    private val dragX: MutableFloatState,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The offset is reset at start and end, so each gesture counts on its own: a net drag of
        // 80 closes the drawer, while 80 then 20 back leaves 60 and does not.
        detectHorizontalDragGestures(
            onDragStart = { dragX.floatValue = 0f },
            onDragEnd = {
                // Close the drawer once it has been dragged far enough.
                if (dragX.floatValue > 70f) {
                    onClose()
                }
                dragX.floatValue = 0f
            },
            onHorizontalDrag = { change, dragAmount ->
                dragX.floatValue += dragAmount
                change.consume()
            },
        )
    }
}
