/*
 * Groups a day's task list with a hidden count, an optional new-task row index and a row offset.
 */
package com.norvitra.rmk.client

internal data class OrganizerVisibleDayRows(
  val tasks: List<OrganizerTask>,
  val hiddenCount: Int,
  val newTaskRowIndex: Int?,
  val taskRowOffset: Int,
)
