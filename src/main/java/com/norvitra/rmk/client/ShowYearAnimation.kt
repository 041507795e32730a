/*
 * Animates the canvas to a rectangle spanning the full year width and height, starting from the
 * metrics' minimum scale.
 */
package com.norvitra.rmk.client

import androidx.compose.ui.geometry.Rect

internal suspend fun OrganizerCanvasState.showYearAnimation(metrics: OrganizerCanvasMetrics) {
  animateCanvasTo(
    overview = Rect(0f, 0f, metrics.yearWidthPx, metrics.yearHeightPx),
    startScale = metrics.minimumScale,
    metrics = metrics,
  )
}
