/*
 * Decodes an upload reply; content_uri has no default, so decoding fails without it.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MatrixMediaUploadResponse(
    @SerialName("content_uri") val contentUri: String,
)
