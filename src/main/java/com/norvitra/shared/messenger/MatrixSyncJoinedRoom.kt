/*
 * Serializable model of one joined room in a sync response. Every section is optional, so absent
 * keys decode to null.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncJoinedRoom(
    val timeline: MatrixSyncTimeline? = null,
    val state: MatrixSyncState? = null,
    val ephemeral: MatrixSyncEphemeral? = null,
    @SerialName("account_data") val accountData: MatrixSyncRoomAccountData? = null,
    @SerialName("unread_notifications") val unreadNotifications: MatrixSyncUnreadNotifications? = null
) {
    /**
     * State events come first, then timeline events, and a null section adds nothing.
     */
    fun allEvents(): List<MatrixEvent> =
        (state?.events.orEmpty()) + (timeline?.events.orEmpty())
}
