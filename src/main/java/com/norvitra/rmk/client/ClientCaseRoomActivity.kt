package com.norvitra.rmk.client

/** What the deals list sorts by of a room's life: when it last had a message. */
data class ClientCaseRoomActivity(
    val lastActivityAt: Long,
)
