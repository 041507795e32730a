/*
 * Sender and body of the event that a message replies to.
 */
package com.norvitra.shared.messenger

data class MatrixMaterializedReply(
    val eventId: String,
    val sender: String,
    val body: String,
)
