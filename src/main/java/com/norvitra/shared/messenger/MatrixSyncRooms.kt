/*
 * Keys join and leave room entries by string, with both sharing one type and decoding as empty
 * maps when absent.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncRooms(
    val join: Map<String, MatrixSyncJoinedRoom> = emptyMap(),
    val leave: Map<String, MatrixSyncJoinedRoom> = emptyMap(),
)
