/*
 * Pairs an event id with a timestamp, and data-class equality compares both fields.
 */
package com.norvitra.shared.messenger

data class MatrixReadReceiptPosition(
    val eventId: String,
    val timestamp: Long,
)
