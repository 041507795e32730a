/*
 * Serializable body of a Matrix text message, which can point at a related event and carry
 * replacement content when editing.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only body lacks a default, so a plain message needs just its text.
 */
@Serializable
internal data class MatrixTextMessageRequest(
    val msgtype: String = "m.text",
    val body: String,
    @SerialName("m.relates_to")
    val relatesTo: MatrixRelation? = null,
    @SerialName("m.new_content")
    val newContent: MatrixEditedContent? = null,
)
