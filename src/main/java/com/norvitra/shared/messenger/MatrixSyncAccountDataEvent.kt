/*
 * Serializable account-data event from a Matrix sync, where the content field may be absent and
 * then defaults to MatrixEventContent().
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncAccountDataEvent(
  val type: String,
  val content: MatrixEventContent = MatrixEventContent(),
)
