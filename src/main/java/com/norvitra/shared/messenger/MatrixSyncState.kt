/*
 * Wraps a list of state events for deserialization, and a missing list decodes as empty.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncState(
    val events: List<MatrixEvent> = emptyList(),
)
