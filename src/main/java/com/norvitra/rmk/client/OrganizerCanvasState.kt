/*
 * Keeps canvas scale and offsets in three Compose mutable float states, seeded from an initial
 * transform, so Compose code that reads any of them is invalidated when it is written.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.mutableFloatStateOf

internal class OrganizerCanvasState(initial: OrganizerCanvasTransform) {
    private val scaleState = mutableFloatStateOf(initial.scale)
    private val offsetXState = mutableFloatStateOf(initial.offsetX)
    private val offsetYState = mutableFloatStateOf(initial.offsetY)

    var scale: Float
        get() = scaleState.floatValue
        set(value) { scaleState.floatValue = value }
    var offsetX: Float
        get() = offsetXState.floatValue
        set(value) { offsetXState.floatValue = value }
    var offsetY: Float
        get() = offsetYState.floatValue
        set(value) { offsetYState.floatValue = value }

    /**
     * Replaces scale and both offsets with the transform's values, one property at a time.
     */
    fun apply(transform: OrganizerCanvasTransform) {
        scale = transform.scale
        offsetX = transform.offsetX
        offsetY = transform.offsetY
    }
}
