/*
 * Describes optional media metadata as a serializable value; every field defaults to null, so JSON
 * with missing keys still decodes.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the JSON's snake_case keys onto camelCase properties.
 */
@Serializable
data class MatrixMediaInfo(
    val w: Int? = null,
    val h: Int? = null,
    val mimetype: String? = null,
    val size: Long? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("thumbnail_info") val thumbnailInfo: MatrixThumbnailInfo? = null,
    @SerialName("example.jdoe.blurhash") val blurHash: String? = null,
)
