/*
 * Holds a batch of timeline events for one room, with its limited flag and optional earlier-batch
 * token.
 */
package com.norvitra.shared.messenger

data class MatrixTimelineUpdate(
    val roomId: String,
    val events: List<MatrixEvent>,
    val limited: Boolean,
    val previousBatch: String? = null,
)
