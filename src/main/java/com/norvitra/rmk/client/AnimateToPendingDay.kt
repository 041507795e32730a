/*
 * Zooms the canvas to maximum scale on a pending day, then flashes it. The day is marked snapping,
 * pulsed twice, then marked snapped.
 */
package com.norvitra.rmk.client

import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate

internal suspend fun animateToPendingDay(
    canvasState: OrganizerCanvasState,
    metrics: OrganizerCanvasMetrics,
    pendingDayFocus: LocalDate?,
    canvasYear: Int,
    setSnappingDate: (LocalDate?) -> Unit,
    setSnappedDate: (LocalDate?) -> Unit,
    setSnapPulseAlpha: (Float) -> Unit,
) {
    val target = pendingDayFocus ?: return
    // Only days in the year the canvas shows are handled; other days leave every state setter
    // uncalled.
    if (target.year != canvasYear) {
        return
    }
    setSnappingDate(target)
    setSnappedDate(null)
    setSnapPulseAlpha(1f)
    animateCanvasTo(
        canvasState = canvasState,
        targetRect = organizerDayRect(canvasYear, target, target.month.ordinal + 1, metrics),
        targetScale = metrics.maximumScale,
        metrics = metrics,
    )
    // Two dips to 0.14 alpha, at 105 ms each way, add 420 ms after the zoom ends.
    repeat(2) {
        setSnapPulseAlpha(0.14f)
        delay(105)
        setSnapPulseAlpha(1f)
        delay(105)
    }
    setSnappingDate(null)
    setSnappedDate(target)
}
