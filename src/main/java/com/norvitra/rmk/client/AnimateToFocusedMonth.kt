/*
 * Animates the organizer canvas onto the month that holds the focused date, at month zoom.
 */
package com.norvitra.rmk.client

import kotlinx.datetime.LocalDate

internal suspend fun animateToFocusedMonth(
    canvasState: OrganizerCanvasState,
    metrics: OrganizerCanvasMetrics,
    focusedDate: LocalDate,
) {
    // Month ordinal is zero-based, so March (ordinal 2) becomes month 3.
    animateCanvasTo(
        canvasState = canvasState,
        targetRect = organizerMonthRect(focusedDate.month.ordinal + 1, metrics),
        targetScale = metrics.monthScale,
        metrics = metrics,
    )
}
