/*
 * One outgoing message's delivery record; new entries start Sending, attempt 1, no event ID.
 */
package com.norvitra.shared.messenger

data class MatrixOutboxEntry(
    val transactionId: String,
    val createdAt: Long,
    val delivery: MatrixMessageDelivery = MatrixMessageDelivery.Sending,
    val eventId: String? = null,
    val attempt: Int = 1,
    val error: String? = null,
)
