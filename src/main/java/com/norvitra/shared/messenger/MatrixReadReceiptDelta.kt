/*
 * One user's receipt for an event at a timestamp, where threadId defaults to null.
 */
package com.norvitra.shared.messenger

data class MatrixReadReceiptDelta(
    val userId: String,
    val eventId: String,
    val timestamp: Long,
    val threadId: String? = null,
)
