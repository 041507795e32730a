/*
 * Lays out the current year as twelve month blocks, four across and three down, on one canvas. The
 * user can pinch, pan or animate it between year, month and day zoom, and tap day cells to add,
 * edit, complete or delete tasks. Rectangles are computed in canvas units. OrganizerCanvasState's
 * scale and offsets map them to screen pixels for drawing, and hit testing inverts that mapping,
 * so both paths must share the same rectangle functions and row arithmetic. Tasks are held grouped
 * by ISO date string and reread from OrganizerTaskStore after every save.
 */
package com.norvitra.rmk.client

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlin.math.floor
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

/**
 * Indexed by month number minus one, both for canvas headers and for the accessibility
 * description.
 */
private val MONTH_NAMES = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
)

/** Where month [month] (1..12) lies on the year canvas: four columns by three rows. */
internal fun organizerMonthRect(month: Int, metrics: OrganizerCanvasMetrics): Rect {
    // Months fill rows left to right. Month 7 gives column 2 and row 1, so its left edge is two
    // month widths plus two gaps in.
    val column = (month - 1) % 4
    val row = (month - 1) / 4
    val left = column * (metrics.monthWidthPx + metrics.monthGapPx)
    val top = row * (metrics.monthHeightPx + metrics.monthGapPx)
    return Rect(left, top, left + metrics.monthWidthPx, top + metrics.monthHeightPx)
}

/** The cell of [date] in its month, weeks starting on Monday, below the month header. */
internal fun organizerDayRect(year: Int, date: LocalDate, month: Int, metrics: OrganizerCanvasMetrics): Rect {
    val monthRect = organizerMonthRect(month, metrics)
    // The index counts from the Monday of the first week row: the weekday of the 1st (Monday = 0)
    // plus the day of month minus one. For a month starting on Wednesday, day 10 gets 2 + 9 = 11,
    // which is column 4 (Friday) in week row 1. Callers pass the date's own monthNumber. A 31-day
    // month starting on Sunday reaches index 36, a sixth row.
    val index = LocalDate(year, month, 1).dayOfWeek.isoDayNumber - 1 + date.dayOfMonth - 1
    val left = monthRect.left + (index % 7) * metrics.dayWidthPx
    val top = monthRect.top + metrics.monthHeaderHeightPx + (index / 7) * metrics.dayHeightPx
    return Rect(left, top, left + metrics.dayWidthPx, top + metrics.dayHeightPx)
}

/** The transform that centres [rect] in the viewport at [scale]. */
internal fun organizerCenteredTransform(rect: Rect, scale: Float, metrics: OrganizerCanvasMetrics) = OrganizerCanvasTransform(
    scale = scale,
    offsetX = metrics.viewportWidthPx / 2f - rect.center.x * scale,
    offsetY = metrics.viewportHeightPx / 2f - rect.center.y * scale,
)

/** Moves and zooms the canvas so that [targetRect] is centred at [targetScale]. */
internal suspend fun animateCanvasTo(
    canvasState: OrganizerCanvasState,
    targetRect: Rect,
    targetScale: Float,
    metrics: OrganizerCanvasMetrics,
) {
    // The start is captured once, so the animation runs from wherever the canvas was at the call.
    val start = OrganizerCanvasTransform(canvasState.scale, canvasState.offsetX, canvasState.offsetY)
    // Scale is clamped before the offsets are derived, so the rectangle is centred for the scale
    // actually reached.
    val end = organizerCenteredTransform(targetRect, targetScale.coerceIn(metrics.minimumScale, metrics.maximumScale), metrics)
    // Each frame sets every component by linear interpolation over 420 ms. Halfway from scale 1 to
    // 3, the scale is 2 and each offset is midway between its endpoints.
    animate(0f, 1f, animationSpec = tween(420)) { fraction, _ ->
        canvasState.apply(
            OrganizerCanvasTransform(
                scale = start.scale + (end.scale - start.scale) * fraction,
                offsetX = start.offsetX + (end.offsetX - start.offsetX) * fraction,
                offsetY = start.offsetY + (end.offsetY - start.offsetY) * fraction,
            ),
        )
    }
}

/**
 * The extension compiles to a static method with the same four parameter types as the top-level
 * animateCanvasTo, so it needs its own JVM name. Inside it, the four-argument call resolves to the
 * top-level function, not to itself.
 */
@JvmName("animateCanvasToOverview")
internal suspend fun OrganizerCanvasState.animateCanvasTo(overview: Rect, startScale: Float, metrics: OrganizerCanvasMetrics) =
    animateCanvasTo(this, overview, startScale, metrics)

/** The zoom level a scale shows. */
internal fun organizerCanvasMode(scale: Float, metrics: OrganizerCanvasMetrics): OrganizerCanvasMode = when {
    // Checked from the highest zoom down, and the first match wins. With, say, a maximum of 8, a
    // month scale of 2 and a minimum of 0.5: scale 4 and above is Day, 1.6 up to 4 is Month, 0.75
    // up to 1.6 is Period, and anything lower is Year.
    scale >= metrics.maximumScale * 0.5f -> OrganizerCanvasMode.Day
    scale >= metrics.monthScale * 0.8f -> OrganizerCanvasMode.Month
    scale >= metrics.minimumScale * 1.5f -> OrganizerCanvasMode.Period
    else -> OrganizerCanvasMode.Year
}

/**
 * Which of a day's tasks fit in [rowCapacity] rows below the day number; the last row goes to a
 * new task while there is room, otherwise to the count of the hidden tasks.
 */
internal fun organizerVisibleDayRows(tasks: List<OrganizerTask>, rowCapacity: Int): OrganizerVisibleDayRows = when {
    // Row 0 of a day always holds the day number, hence a task row offset of 1. With no room,
    // every task counts as hidden and there is no new-task row.
    rowCapacity <= 0 -> OrganizerVisibleDayRows(emptyList(), tasks.size, null, 1)
    // With fewer tasks than rows, all are shown and the next row is the new-task row: capacity 3
    // with 2 tasks uses rows 1 and 2, with the new-task row at 3. Otherwise capacity minus one
    // tasks are shown and the rest counted: capacity 3 with 5 tasks shows 2 and hides 3.
    tasks.size < rowCapacity -> OrganizerVisibleDayRows(tasks, 0, 1 + tasks.size, 1)
    else -> tasks.take(rowCapacity - 1).let { shown -> OrganizerVisibleDayRows(shown, tasks.size - shown.size, null, 1) }
}

/**
 * The organizer: the current year on a zoomable canvas (year, month, day), with day tasks that are
 * added, edited, completed and deleted through [OrganizerTaskStore].
 */
@Composable
internal fun OrganizerScreen(
    ownerKey: String,
    palette: ThemePalette,
    initialNoteDraft: String?,
    onNoteDraftConsumed: () -> Unit,
    onOpenCrm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val platformStore = rememberPlatformStore()
    // A new owner key gives a new store, and tasks are keyed on it, so they are reread.
    val store = remember(platformStore, ownerKey) { OrganizerTaskStore(platformStore, ownerKey) }
    var tasks by remember(store) { mutableStateOf(store.load()) }
    // Remembered once, so today and the canvas year stay fixed while this composable stays in the
    // composition.
    val today = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    val canvasYear = today.year
    val density = LocalDensity.current
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Recomputed when the viewport or density changes. Sizes are dp converted to pixels, so canvas
    // units equal pixels at scale 1. Before the first layout the viewport is zero-sized.
    val metrics = remember(viewport, density) {
        with(density) {
            OrganizerCanvasMetrics(
                viewportWidthPx = viewport.width.toFloat(),
                viewportHeightPx = viewport.height.toFloat(),
                dayWidthPx = 12.dp.toPx(),
                dayHeightPx = 11.dp.toPx(),
                monthHeaderHeightPx = 10.dp.toPx(),
                monthGapPx = 6.dp.toPx(),
                marginPx = 8.dp.toPx(),
            )
        }
    }
    // Starts as the identity transform and is replaced once the viewport size is known.
    val canvasState = remember { OrganizerCanvasState(OrganizerCanvasTransform(1f, 0f, 0f)) }
    val scope = rememberCoroutineScope()
    var editor by remember { mutableStateOf<OrganizerTaskEditor?>(null) }
    var draftTitle by remember { mutableStateOf("") }
    // The last tapped date, or today. It picks the month for the Month button and the day read out
    // in Day mode.
    var focusedDate by remember { mutableStateOf(today) }
    // A date waiting to be animated to once the canvas is ready. It is set when a draft arrives
    // and cleared after the animation.
    var pendingDayFocus by remember { mutableStateOf<LocalDate?>(null) }
    // Filled in through animateToPendingDay's callbacks and used only to outline one day:
    // snappingDate with the pulsing alpha, snappedDate at full alpha.
    var snappingDate by remember { mutableStateOf<LocalDate?>(null) }
    var snappedDate by remember { mutableStateOf<LocalDate?>(null) }
    var snapPulseAlpha by remember { mutableFloatStateOf(1f) }
    // Task rows have a fixed height in screen pixels, not canvas units, so every row calculation
    // first scales a canvas height.
    val rowHeightPx = with(density) { 26.dp.toPx() }
    // Keys are the tasks' date strings. Lookups use LocalDate.toString(), the ISO form that new
    // tasks are saved with.
    val tasksByDate = tasks.groupBy { it.date }
    val ready = viewport.width > 0 && viewport.height > 0

    // Runs when ready becomes true. It jumps to the whole year centred at minimum scale, then
    // animates to the current month. If a day focus is already queued, it skips the month
    // animation and leaves the focus to the effect below.
    LaunchedEffect(ready) {
        if (!ready) return@LaunchedEffect
        canvasState.apply(organizerCenteredTransform(Rect(0f, 0f, metrics.yearWidthPx, metrics.yearHeightPx), metrics.minimumScale, metrics))
        if (pendingDayFocus == null) animateToMonth(canvasState, today.month.ordinal + 1, metrics)
    }
    // A draft opens a new-task editor for today prefilled with the draft text and queues today for
    // focus. It then reports the draft as consumed.
    LaunchedEffect(initialNoteDraft) {
        val draft = initialNoteDraft ?: return@LaunchedEffect
        draftTitle = draft
        editor = OrganizerTaskEditor(today)
        pendingDayFocus = today
        onNoteDraftConsumed()
    }
    // Waits until the canvas is ready and a date is queued. Clearing pendingDayFocus afterwards
    // restarts this effect, which then returns at once.
    LaunchedEffect(pendingDayFocus, ready) {
        if (!ready || pendingDayFocus == null) return@LaunchedEffect
        animateToPendingDay(canvasState, metrics, pendingDayFocus, canvasYear, { snappingDate = it }, { snappedDate = it }, { snapPulseAlpha = it })
        pendingDayFocus = null
    }

    // Counts the rows left in a screen-sized day cell after the day-number row. Example: an 11 dp
    // cell at density 1 and scale 10 is 110 px, and (110 - 26) / 26 = 3.2, floored to 3. Drawing
    // reaches the same count from the already scaled cell height.
    fun rowCapacity(dayRect: Rect): Int = floor((dayRect.height * canvasState.scale - rowHeightPx) / rowHeightPx).toInt()

    // Inverts the canvas transform to find the tapped date and row. It returns null outside every
    // month. Inside a month but off its day cells, such as the header or blank cells, it returns
    // the 1st of that month with no hit.
    fun hitTest(position: Offset): Pair<LocalDate, OrganizerCanvasHit?>? {
        val x = (position.x - canvasState.offsetX) / canvasState.scale
        val y = (position.y - canvasState.offsetY) / canvasState.scale
        for (month in 1..12) {
            if (!organizerMonthRect(month, metrics).contains(Offset(x, y))) continue
            var date = LocalDate(canvasYear, month, 1)
            while (date.monthNumber == month) {
                val cell = organizerDayRect(canvasYear, date, month, metrics)
                if (cell.contains(Offset(x, y))) {
                    val rows = organizerVisibleDayRows(tasksByDate[date.toString()].orEmpty(), rowCapacity(cell))
                    // Row index from the cell's top in screen pixels. Row 0 is the day number, so
                    // subtracting taskRowOffset gives the task index.
                    val row = floor((y - cell.top) * canvasState.scale / rowHeightPx).toInt()
                    val taskIndex = row - rows.taskRowOffset
                    // A tap on the day number, the "+N" row or below the last used row hits
                    // nothing.
                    val hit = when {
                        taskIndex in rows.tasks.indices -> OrganizerCanvasHit.Task(date, rows.tasks[taskIndex])
                        row == rows.newTaskRowIndex -> OrganizerCanvasHit.NewTask(date)
                        else -> null
                    }
                    return date to hit
                }
                date = date.plus(DatePeriod(days = 1))
            }
            return LocalDate(canvasYear, month, 1) to null
        }
        return null
    }

    val textColor = schemeTextColor(palette)
    // Before layout the metrics are zero-sized, so the mode is fixed to Year instead of derived.
    val mode = if (ready) organizerCanvasMode(canvasState.scale, metrics) else OrganizerCanvasMode.Year
    val measurer = rememberTextMeasurer()
    // Spoken description of the canvas, exposed through semantics below. In Day mode it lists the
    // focused date's tasks and marks completed ones.
    val description = when (mode) {
        OrganizerCanvasMode.Year, OrganizerCanvasMode.Period -> "Год $canvasYear"
        OrganizerCanvasMode.Month -> "${MONTH_NAMES[focusedDate.monthNumber - 1]} $canvasYear"
        OrganizerCanvasMode.Day -> "День $focusedDate: " + tasksByDate[focusedDate.toString()].orEmpty()
            .joinToString("; ") { if (it.completed) "${it.title} (выполнено)" else it.title }
    }
    Column(modifier.background(palette.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Органайзер", color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            val padding = PaddingValues(horizontal = 6.dp)
            // The Year and Month buttons animate in the screen's coroutine scope. Month goes to
            // the month of the last tapped date.
            TextButton(onClick = { scope.launch { canvasState.showYearAnimation(metrics) } }, contentPadding = padding) { Text("Год", color = palette.roomsHeader) }
            TextButton(onClick = { scope.launch { animateToFocusedMonth(canvasState, metrics, focusedDate) } }, contentPadding = padding) { Text("Месяц", color = palette.roomsHeader) }
            TextButton(onClick = onOpenCrm, contentPadding = padding) { Text("В CRM", color = palette.roomsHeader, fontWeight = FontWeight.Bold) }
        }
        Box(
            Modifier.fillMaxSize().clipToBounds()
                .onSizeChanged { viewport = it }
                .semantics { contentDescription = description }
                .pointerInput(metrics) {
                    // Zoom is about the gesture centroid. applied is the scale change actually
                    // allowed after clamping, so the canvas point under the centroid stays put
                    // before the pan is added. Example: centroid x 100, offset 0, scale 1 to 2
                    // gives offset -100, and canvas x 100 still lands at 100 * 2 - 100 = 100.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val scale = (canvasState.scale * zoom).coerceIn(metrics.minimumScale, metrics.maximumScale)
                        val applied = scale / canvasState.scale
                        canvasState.apply(
                            OrganizerCanvasTransform(
                                scale = scale,
                                offsetX = centroid.x - (centroid.x - canvasState.offsetX) * applied + pan.x,
                                offsetY = centroid.y - (centroid.y - canvasState.offsetY) * applied + pan.y,
                            ),
                        )
                    }
                }
                .pointerInput(metrics, tasks) {
                    // This block restarts when metrics or tasks change, so hitTest sees the
                    // current task list. Scale and offsets are read from canvasState at tap time.
                    detectTapGestures { position ->
                        val (date, hit) = hitTest(position) ?: return@detectTapGestures
                        // Any tap inside a month moves the focus, even one that only zooms.
                        focusedDate = date
                        // A task row opens that task, and the new-task row opens a blank editor.
                        // Otherwise the tap zooms: below Month in OrganizerCanvasMode's
                        // declaration order it goes to the tapped month, else to the tapped day at
                        // maximum scale.
                        when {
                            hit is OrganizerCanvasHit.Task -> editor = OrganizerTaskEditor(hit.date, hit.task)
                            hit is OrganizerCanvasHit.NewTask -> {
                                // Clears leftover draft text, so a tap-created task starts empty.
                                draftTitle = ""
                                editor = OrganizerTaskEditor(hit.date)
                            }
                            organizerCanvasMode(canvasState.scale, metrics) < OrganizerCanvasMode.Month ->
                                scope.launch { animateToMonth(canvasState, date.monthNumber, metrics) }
                            else -> scope.launch {
                                animateCanvasTo(canvasState, organizerDayRect(canvasYear, date, date.monthNumber, metrics), metrics.maximumScale, metrics)
                            }
                        }
                    }
                },
        ) {
            // Drawing waits for a measured viewport, since the metrics are zero before that.
            if (ready) {
                Canvas(Modifier.fillMaxSize()) {
                    // While a snap runs, the highlight uses the pulsing alpha. Afterwards the
                    // snapped date stays outlined at full alpha.
                    drawOrganizerYear(
                        measurer, metrics, canvasState, canvasYear, today, tasksByDate, palette, textColor, rowHeightPx,
                        highlighted = snappingDate ?: snappedDate, highlightAlpha = if (snappingDate != null) snapPulseAlpha else 1f,
                    )
                }
            }
        }
    }
    // An existing task opens with its own title. A new one opens with draftTitle, which is empty
    // after a tap and holds the note draft otherwise.
    editor?.let { current ->
        OrganizerTaskEditorDialog(
            editor = current,
            initialTitle = current.task?.title ?: draftTitle,
            palette = palette,
            onDismiss = { editor = null },
            onSave = { title, completed ->
                if (title.isNotBlank()) {
                    // Editing keeps the task's id and date and changes only title and completion.
                    // A new task gets a random id and the editor's date as an ISO string.
                    val saved = current.task?.copy(title = title.trim(), completed = completed)
                        ?: OrganizerTask(UUID.randomUUID().toString(), current.date.toString(), title.trim(), completed)
                    // An edit replaces the entry with the same id in place, and a new task is
                    // appended. Either way the list is then reread from the store.
                    store.save(if (current.task != null) tasks.map { if (it.id == saved.id) saved else it } else tasks + saved)
                    tasks = store.load()
                }
                editor = null
            },
            onDelete = { task ->
                store.save(tasks.filter { it.id != task.id })
                tasks = store.load()
                editor = null
            },
        )
    }
}

/**
 * Draws, in screen pixels through the transform that hit testing inverts, each month block and day
 * cell that overlaps the viewport. Months get a tinted background and a name once the header is
 * tall enough. Today is filled and the highlighted day is outlined. Each day shows its number or a
 * task dot, its task rows, and a "+N" or new-task line.
 */
private fun DrawScope.drawOrganizerYear(
    measurer: TextMeasurer,
    metrics: OrganizerCanvasMetrics,
    state: OrganizerCanvasState,
    year: Int,
    today: LocalDate,
    tasksByDate: Map<String, List<OrganizerTask>>,
    palette: ThemePalette,
    textColor: Color,
    rowHeightPx: Float,
    highlighted: LocalDate?,
    highlightAlpha: Float,
) {
    val scale = state.scale
    // Maps a canvas rectangle to screen pixels with the current scale and offsets.
    fun screen(rect: Rect) = Rect(rect.left * scale + state.offsetX, rect.top * scale + state.offsetY, rect.right * scale + state.offsetX, rect.bottom * scale + state.offsetY)
    fun label(text: String, at: Offset, width: Float, style: TextStyle) {
        // Labels narrower than 8 px are skipped. The rest are clipped to one line of row height
        // with an ellipsis.
        if (width < 8f) return
        drawText(measurer, text, at, style, overflow = TextOverflow.Ellipsis, maxLines = 1, size = Size(width, rowHeightPx), softWrap = false)
    }
    val viewportRect = Rect(0f, 0f, size.width, size.height)
    for (month in 1..12) {
        val monthRect = screen(organizerMonthRect(month, metrics))
        // Months entirely outside the viewport are skipped along with all their days.
        if (!monthRect.overlaps(viewportRect)) continue
        drawRect(palette.roomsHeader.copy(alpha = 0.08f), monthRect.topLeft, monthRect.size)
        val headerHeight = metrics.monthHeaderHeightPx * scale
        // The name needs a header at least 9 px tall. Its size is 55% of the header height in px
        // divided by density, capped at 22 sp: a 40 px header at density 2 gives 11 sp.
        if (headerHeight >= 9f) {
            label(MONTH_NAMES[month - 1], monthRect.topLeft + Offset(4f, 0f), monthRect.width, TextStyle(color = palette.roomsHeader, fontSize = (headerHeight * 0.55f / density).coerceAtMost(22f).sp, fontWeight = FontWeight.Bold))
        }
        var date = LocalDate(year, month, 1)
        while (date.monthNumber == month) {
            val cell = screen(organizerDayRect(year, date, month, metrics))
            if (cell.overlaps(viewportRect)) {
                // Drawn in order: today's fill first, then the highlight outline, then the cell
                // border on top.
                if (date == today) drawRect(palette.tapBorder.copy(alpha = 0.25f), cell.topLeft, cell.size)
                if (date == highlighted) drawRect(palette.tapBorder.copy(alpha = highlightAlpha), cell.topLeft, cell.size, style = Stroke(3f))
                drawRect(textColor.copy(alpha = 0.12f), cell.topLeft, cell.size, style = Stroke(1f))
                val dayTasks = tasksByDate[date.toString()].orEmpty()
                // Below 14 px wide the number gives way to a dot, drawn only for days with tasks.
                if (cell.width >= 14f) {
                    label(date.dayOfMonth.toString(), cell.topLeft + Offset(3f, 0f), cell.width, TextStyle(color = textColor, fontSize = (cell.height * 0.4f / density).coerceIn(6f, 16f).sp))
                } else if (dayTasks.isNotEmpty()) {
                    drawCircle(palette.tapBorder, cell.width / 5f, cell.center)
                }
                // The cell is already scaled, so this matches rowCapacity in hit testing.
                val rows = organizerVisibleDayRows(dayTasks, floor((cell.height - rowHeightPx) / rowHeightPx).toInt())
                // Task rows start one row height below the cell top, since row 0 is the day
                // number. Completed tasks get a fainter fill and struck-through, faded text.
                rows.tasks.forEachIndexed { index, task ->
                    val top = cell.top + (rows.taskRowOffset + index) * rowHeightPx
                    drawRect(palette.roomsHeader.copy(alpha = if (task.completed) 0.12f else 0.28f), Offset(cell.left + 4f, top + 2f), Size(cell.width - 8f, rowHeightPx - 4f))
                    label(task.title, Offset(cell.left + 10f, top + 2f), cell.width - 20f, TextStyle(color = textColor.copy(alpha = if (task.completed) 0.5f else 1f), fontSize = 14.sp, textDecoration = if (task.completed) TextDecoration.LineThrough else null))
                }
                val extraTop = cell.top + (rows.taskRowOffset + rows.tasks.size) * rowHeightPx
                // "+N" appears only when at least one task is shown. With room for a single row,
                // all tasks are hidden and neither line is drawn.
                if (rows.hiddenCount > 0 && rows.tasks.isNotEmpty()) {
                    label("+${rows.hiddenCount} ещё", Offset(cell.left + 10f, extraTop), cell.width - 20f, TextStyle(color = palette.tapBorder, fontSize = 13.sp))
                } else if (rows.newTaskRowIndex != null) {
                    label("+ Новая задача", Offset(cell.left + 10f, extraTop), cell.width - 20f, TextStyle(color = palette.tapBorder, fontSize = 13.sp))
                }
            }
            date = date.plus(DatePeriod(days = 1))
        }
    }
}

/**
 * Edits the title and completion of one task, and both reset whenever a different editor value
 * arrives. The row is toggleable and the Checkbox has no handler of its own, so a tap anywhere on
 * the row flips completion once. Delete is offered only for an existing task. Save passes the raw
 * title on, and the caller trims it and ignores blank ones.
 */
@Composable
private fun OrganizerTaskEditorDialog(
    editor: OrganizerTaskEditor,
    initialTitle: String,
    palette: ThemePalette,
    onDismiss: () -> Unit,
    onSave: (String, Boolean) -> Unit,
    onDelete: (OrganizerTask) -> Unit,
) {
    var title by remember(editor) { mutableStateOf(initialTitle) }
    var completed by remember(editor) { mutableStateOf(editor.task?.completed ?: false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (editor.task == null) "Новая задача на ${editor.date}" else "Задача на ${editor.date}") },
        text = {
            Column {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Задача") }, modifier = Modifier.fillMaxWidth())
                Row(Modifier.toggleable(value = completed, onValueChange = { completed = it }), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = completed, onCheckedChange = null)
                    Text("Выполнено")
                }
                editor.task?.let { task ->
                    TextButton(onClick = { onDelete(task) }) { Text("Удалить задачу", color = palette.tapBorder) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(title, completed) }) { Text("Сохранить", color = palette.roomsHeader) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
