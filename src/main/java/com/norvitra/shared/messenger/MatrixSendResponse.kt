/*
 * Reads the event_id field of a send response into eventId.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MatrixSendResponse(
    @SerialName("event_id")
    val eventId: String,
)
