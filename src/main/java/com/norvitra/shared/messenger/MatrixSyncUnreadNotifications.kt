package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncUnreadNotifications(
    @SerialName("notification_count") val notificationCount: Int = 0,
    @SerialName("highlight_count") val highlightCount: Int = 0,
)
