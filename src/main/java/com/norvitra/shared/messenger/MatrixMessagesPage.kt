/*
 * Serializable page of room events; every field has a default when absent.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MatrixMessagesPage(
    val start: String? = null,
    val end: String? = null,
    val chunk: List<MatrixEvent> = emptyList(),
)
