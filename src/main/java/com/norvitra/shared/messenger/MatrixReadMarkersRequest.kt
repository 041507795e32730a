/*
 * Serializable request body carrying the event ids sent under the "m.fully_read" and "m.read"
 * keys.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MatrixReadMarkersRequest(
    @SerialName("m.fully_read") val fullyRead: String,
    @SerialName("m.read") val read: String,
)
