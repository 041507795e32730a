/*
 * Serializable thumbnail metadata: pixel width and height, MIME type and byte size.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MatrixThumbnailInfo(
    val w: Int,
    val h: Int,
    val mimetype: String,
    val size: Long,
)
