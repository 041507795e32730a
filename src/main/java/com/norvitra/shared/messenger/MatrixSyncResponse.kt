/*
 * Serializable sync result in which next_batch is required, while rooms may be absent and is then
 * null.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncResponse(@SerialName("next_batch") val nextBatch: String, val rooms: MatrixSyncRooms? = null)
