/*
 * Serializable task record with its date held as a string and completion defaulting to false.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.Serializable

@Serializable
data class OrganizerTask(
  val id: String,
  val date: String,
  val title: String,
  val completed: Boolean = false,
)
