/*
 * Serializable reply target holding one event id, written as event_id.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixReplyReference(
    @SerialName("event_id")
    val eventId: String,
)
