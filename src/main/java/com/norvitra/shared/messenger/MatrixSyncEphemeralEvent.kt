package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

/**
 * Content is decoded as receipt data for every event type; a missing content field gives an empty
 * map.
 */
@Serializable
data class MatrixSyncEphemeralEvent(
    val type: String,
    val content: Map<String, MatrixSyncReceiptTypes> = emptyMap()
)
