/*
 * A reaction with its key, its sender and the event it targets.
 */
package com.norvitra.shared.messenger

data class MatrixReactionEvent(
    val eventId: String,
    val targetEventId: String,
    val key: String,
    val sender: String,
)
