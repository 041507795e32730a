/*
 * Walks the organizer canvas through AppHarness: it zooms from month to year and back, then into a
 * single day, where tasks are added, renamed, completed and deleted by tapping rows. The canvas is
 * found by a content description that contains the current year. Every check reads that
 * description, which lists the view and the tasks it shows. tapDayRow rebuilds the canvas metrics
 * in pixels to find where the day's rows lie at the largest zoom. A restart and a new login check
 * that the tasks are kept.
 */
package com.norvitra.rmk.client

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrganizerTest {
    @get:Rule
    val compose = mainThreadComposeRule()
    private val app = AppHarness(compose)
    private val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    /**
     * The month name in its Russian standalone form, as the canvas description spells the current
     * month.
     */
    private val monthName = java.time.Month.of(today.monthNumber).getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru"))

    private fun canvas() = compose.onNode(hasContentDescription("${today.year}", substring = true))

    private fun description() = canvas().fetchSemanticsNode().config[SemanticsProperties.ContentDescription].first()

    /**
     * Waits, ignoring case, for the description to contain text. On timeout, it rethrows with the
     * current description so a failure shows what the canvas had instead.
     */
    private fun waitForCanvas(text: String) {
        runCatching { compose.waitUntil(10_000) { description().contains(text, ignoreCase = true) } }
            .onFailure { throw AssertionError("canvas shows: ${description()}", it) }
        compose.waitForIdle()
    }

    /** Taps row [row] of the day that fills the canvas at the day zoom. */
    private fun tapDayRow(row: Int) {
        val node = canvas().fetchSemanticsNode()
        // The organizer's sizes are in dp, so each one is multiplied by the density to match the
        // node's pixel size.
        val density = node.layoutInfo.density.density
        val metrics = OrganizerCanvasMetrics(node.size.width.toFloat(), node.size.height.toFloat(), 12 * density, 11 * density, 10 * density, 6 * density, 8 * density)
        // At the largest zoom the day is centered vertically, so its top edge is half the canvas
        // height minus half the scaled day height.
        val top = node.size.height / 2f - 11 * density * metrics.maximumScale / 2f
        // Taps the horizontal center of the row, half a row below its start, with rows spaced 26
        // dp apart.
        canvas().performTouchInput { click(Offset(width / 2f, top + (row + 0.5f) * 26 * density)) }
    }

    private fun editTask(row: Int, title: String? = null, action: String = "Сохранить") {
        tapDayRow(row)
        // A null title leaves the field as it is, for actions that do not rename the task.
        title?.let { compose.onNode(hasSetTextAction()).performTextReplacement(it) }
        compose.onNodeWithText(action).performClick()
    }

    private fun openMiddleDay() {
        compose.onNodeWithText("Органайзер").performClick()
        waitForCanvas(monthName)
        // Switching to the year view and back to the month view waits for each change, so the tap
        // that follows lands on the month view.
        compose.onNodeWithText("Год").performClick()
        waitForCanvas("Год")
        compose.onNodeWithText("Месяц").performClick()
        waitForCanvas(monthName)
        // Tapping the center of the month view zooms into the day there, which the description
        // confirms with "День".
        canvas().performTouchInput { click(center) }
        waitForCanvas("День")
    }

    @Test
    fun canvasZoomsToADayWhereTasksAreAddedEditedCompletedAndDeleted() {
        app.startLoggedIn()
        openMiddleDay()
        // Tapping row 1 of an empty day opens a new task. Row 2 then opens a second task, and
        // tapping row 1 again edits the first.
        editTask(1, "Позвонить")
        waitForCanvas("Позвонить")
        editTask(2, "Купить бумагу")
        waitForCanvas("Позвонить; Купить бумагу")
        editTask(1, "Позвонить в банк")
        waitForCanvas("Позвонить в банк; Купить бумагу")
        // Marks the second task as done before saving, and the description then shows it with the
        // "(выполнено)" suffix.
        tapDayRow(2)
        compose.onNodeWithText("Выполнено").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        waitForCanvas("Купить бумагу (выполнено)")
        editTask(1, action = "Удалить задачу")
        // Once the first task is deleted, the done task is the only one left at the end of the
        // description.
        compose.waitUntil(10_000) { description().endsWith(": Купить бумагу (выполнено)") }
        // Saving a blank title on the row below must not add a task, so the description stays as
        // it was.
        editTask(2, "   ")
        compose.waitUntil(10_000) { description().endsWith(": Купить бумагу (выполнено)") }

        app.restart()
        app.login("9161234567")
        openMiddleDay()
        waitForCanvas("Купить бумагу (выполнено)")
    }
}
