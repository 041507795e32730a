/*
 * Derives month and year block sizes from the day cell, then the zoom scales that fit a year, a
 * month or a day inside the viewport less margins, using the tighter axis.
 */
package com.norvitra.rmk.client

import kotlin.math.min

internal data class OrganizerCanvasMetrics(
    val viewportWidthPx: Float,
    val viewportHeightPx: Float,
    val dayWidthPx: Float,
    val dayHeightPx: Float,
    val monthHeaderHeightPx: Float,
    val monthGapPx: Float,
    val marginPx: Float,
) {
    val monthWidthPx = dayWidthPx * 7f
    /**
     * Six week rows per month, the most any calendar month spans.
     */
    val monthHeightPx = monthHeaderHeightPx + dayHeightPx * 6f
    /**
     * Months tile four across and three down, with gaps only between them: dayWidth 10 and gap 5
     * give 4*70 + 3*5 = 295.
     */
    val yearWidthPx = monthWidthPx * 4f + monthGapPx * 3f
    val yearHeightPx = monthHeightPx * 3f + monthGapPx * 2f

    // Each zoom level is floored at the previous one so the scales stay ordered.
    val minimumScale = min(
        (viewportWidthPx - marginPx * 2f) / yearWidthPx,
        (viewportHeightPx - marginPx * 2f) / yearHeightPx,
    ).coerceAtLeast(0.01f)
    val monthScale = min(
        (viewportWidthPx - marginPx * 2f) / monthWidthPx,
        (viewportHeightPx - marginPx * 2f) / monthHeightPx,
    ).coerceAtLeast(minimumScale)
    val maximumScale = min(
        (viewportWidthPx - marginPx * 2f) / dayWidthPx,
        (viewportHeightPx - marginPx * 2f) / dayHeightPx,
    ).coerceAtLeast(monthScale)
}
