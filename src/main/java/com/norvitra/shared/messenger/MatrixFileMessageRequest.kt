/*
 * Serializable request body for a Matrix file message, with msgtype defaulting to m.file.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
internal data class MatrixFileMessageRequest(
    val msgtype: String = "m.file",
    val body: String,
    val url: String,
    val info: MatrixMediaInfo,
)
