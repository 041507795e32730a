/*
 * Holds a date together with an optional task, which defaults to null.
 */
package com.norvitra.rmk.client

import kotlinx.datetime.LocalDate

internal data class OrganizerTaskEditor(
  val date: LocalDate,
  val task: OrganizerTask? = null,
)
