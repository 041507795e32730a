/*
 * Immutable scale and offset triple that seeds and updates OrganizerCanvasState.
 */
package com.norvitra.rmk.client

internal data class OrganizerCanvasTransform(
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
)
