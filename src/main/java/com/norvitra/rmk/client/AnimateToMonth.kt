/*
 * Animates the organizer canvas onto a month given by its number, at the month zoom scale.
 */
package com.norvitra.rmk.client

internal suspend fun animateToMonth(
    canvasState: OrganizerCanvasState,
    currentMonth: Int,
    metrics: OrganizerCanvasMetrics,
) {
    animateCanvasTo(
        canvasState = canvasState,
        targetRect = organizerMonthRect(currentMonth, metrics),
        targetScale = metrics.monthScale,
        metrics = metrics,
    )
}
