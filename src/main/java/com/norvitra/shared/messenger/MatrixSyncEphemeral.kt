/*
 * Wraps a sync response's ephemeral events; a missing events field gives an empty list.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncEphemeral(
    val events: List<MatrixSyncEphemeralEvent> = emptyList(),
)
