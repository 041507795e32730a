/*
 * Serializable request body that carries a redaction reason.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
internal data class MatrixRedactionRequest(
    val reason: String = "",
)
