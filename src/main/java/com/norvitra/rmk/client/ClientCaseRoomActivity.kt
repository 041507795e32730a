package com.norvitra.rmk.client

/**
 * What the deals list shows of a room's life: when it last had a message, how many the client has
 * not read, and the newest message text.
 */
data class ClientCaseRoomActivity(
    val lastActivityAt: Long,
    val unreadCount: Int = 0,
    val lastMessage: String? = null,
)
