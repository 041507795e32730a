package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A limited timeline holds only the newest events; prevBatch pages back to the ones left out.
 */
@Serializable
data class MatrixSyncTimeline(
    val events: List<MatrixEvent> = emptyList(),
    val limited: Boolean = false,
    @SerialName("prev_batch") val prevBatch: String? = null,
)
