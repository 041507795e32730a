/*
 * Deserializes a room's account data events, and a missing list decodes as empty.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncRoomAccountData(
    val events: List<MatrixSyncAccountDataEvent> = emptyList(),
)
