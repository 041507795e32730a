/*
 * Maps one serialized event, where only type is required and snake_case keys bind to camelCase
 * properties.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixEvent(
    val type: String,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("state_key") val stateKey: String? = null,
    val sender: String? = null,
    @SerialName("origin_server_ts") val originServerTimestamp: Long? = null,
    val redacts: String? = null,
    val content: MatrixEventContent = MatrixEventContent()
)
