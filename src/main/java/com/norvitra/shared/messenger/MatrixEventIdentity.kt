package com.norvitra.shared.messenger

/**
 * A stable key for an event: its id, or for an event without one, a key built from what it has.
 */
fun matrixEventIdentity(eventId: String?, type: String, sender: String?, timestamp: Long?): String =
    eventId ?: "local:$type:${sender.orEmpty()}:${timestamp ?: 0L}"
