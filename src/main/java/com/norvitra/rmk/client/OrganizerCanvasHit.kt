/*
 * Two-case sealed result: a task on a given date, or just a date.
 */
package com.norvitra.rmk.client

import kotlinx.datetime.LocalDate

internal sealed interface OrganizerCanvasHit {
    data class Task(val date: LocalDate, val task: OrganizerTask) : OrganizerCanvasHit
    data class NewTask(val date: LocalDate) : OrganizerCanvasHit
}
