/*
 * Checks the organizer's canvas geometry as plain arithmetic on OrganizerCanvasMetrics built for a
 * given viewport. The expected rectangles show months 84 by 76, placed four across with 6 between
 * them and 3 rows down. Days inside them are 12 by 11 cells, below a 10-high strip. The scale
 * limits fit the whole year, one month or one day into the viewport less 16 on each axis,
 * whichever axis is tighter. The mode follows the scale, and a day lists as many tasks as its rows
 * allow, with the rest counted.
 */
package com.norvitra.rmk.client

import androidx.compose.ui.geometry.Rect
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class OrganizerGeometryTest {
    private fun metrics(width: Float, height: Float) = OrganizerCanvasMetrics(width, height, 12f, 11f, 10f, 6f, 8f)

    @Test
    fun monthsAndDaysLieOnTheYearGrid() {
        val metrics = metrics(320f, 400f)
        assertEquals(Rect(0f, 0f, 84f, 76f), organizerMonthRect(1, metrics))
        // December is the twelfth month, so it sits in the fourth column and third row: 270 is 3 ×
        // (84 + 6), and 164 is 2 × (76 + 6).
        assertEquals(Rect(270f, 164f, 354f, 240f), organizerMonthRect(12, metrics))
        // 1 December 2026 is a Tuesday: second column of the first week.
        assertEquals(Rect(282f, 174f, 294f, 185f), organizerDayRect(2026, LocalDate(2026, 12, 1), 12, metrics))
        // 1 March 2026 is a Sunday, 31 March a Tuesday of the sixth week.
        assertEquals(Rect(252f, 10f, 264f, 21f), organizerDayRect(2026, LocalDate(2026, 3, 1), 3, metrics))
        // The sixth week starts at y = 10 + 5 × 11 = 65, and Tuesday gives x = 180 + 12.
        assertEquals(Rect(192f, 65f, 204f, 76f), organizerDayRect(2026, LocalDate(2026, 3, 31), 3, metrics))
    }

    @Test
    fun scalesAndModesFollowTheViewport() {
        val portrait = metrics(320f, 400f)
        // 354 is the width of the four months and three gaps (4 × 84 + 3 × 6). Here 304/354 is
        // smaller than 384/240, so the width limits the scale.
        assertEquals(304f / 354f, portrait.minimumScale, 1e-4f)
        assertEquals(304f / 84f, portrait.monthScale, 1e-4f)
        assertEquals(304f / 12f, portrait.maximumScale, 1e-4f)
        val landscape = metrics(1000f, 300f)
        // In landscape the height is the tighter axis: 284 over 240, the height of three months
        // and two gaps.
        assertEquals(284f / 240f, landscape.minimumScale, 1e-4f)
        assertEquals(284f / 76f, landscape.monthScale, 1e-4f)
        assertEquals(284f / 11f, landscape.maximumScale, 1e-4f)
        // A viewport smaller than the margins still keeps min <= month <= max.
        val tiny = metrics(10f, 10f)
        // With no room left inside the viewport, both limits are held at 0.01, so min ≤ month ≤
        // max still holds.
        assertEquals(0.01f, tiny.minimumScale)
        assertEquals(0.01f, tiny.maximumScale)
        assertEquals(OrganizerCanvasMode.Year, organizerCanvasMode(portrait.minimumScale, portrait))
        assertEquals(OrganizerCanvasMode.Month, organizerCanvasMode(portrait.monthScale, portrait))
        assertEquals(OrganizerCanvasMode.Day, organizerCanvasMode(portrait.maximumScale, portrait))
        val centered = organizerCenteredTransform(organizerMonthRect(1, portrait), 2f, portrait)
        // Centering January at scale 2 moves its middle, 42 units in, to the viewport's middle at
        // 160: 160 − 42 × 2.
        assertEquals(160f - 42f * 2f, centered.offsetX)
    }

    @Test
    fun dayRowsShowWhatFitsAndCountTheRest() {
        // Five tasks on the same day, used with different numbers of rows.
        val tasks = (1..5).map { OrganizerTask("$it", "2026-12-01", "Задача $it") }
        // With no rows, nothing is listed and all five are counted as hidden.
        assertEquals(OrganizerVisibleDayRows(emptyList(), 5, null, 1), organizerVisibleDayRows(tasks, 0))
        // Six rows fit all five tasks, with none hidden.
        assertEquals(OrganizerVisibleDayRows(tasks, 0, 6, 1), organizerVisibleDayRows(tasks, 6))
        // With three rows, only two tasks are listed and the other three are counted.
        assertEquals(OrganizerVisibleDayRows(tasks.take(2), 3, null, 1), organizerVisibleDayRows(tasks, 3))
    }
}
