/*
 * Serializable request body for a Matrix image message, with msgtype defaulting to m.image.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The optional relation is serialized under the key m.relates_to and is null unless given.
 */
@Serializable
internal data class MatrixImageMessageRequest(
    val msgtype: String = "m.image",
    val body: String,
    val url: String,
    val info: MatrixMediaInfo,
    @SerialName("m.relates_to") val relatesTo: MatrixRelation? = null,
)
