/*
 * Serializable Matrix relation, covering a reply reference under m.in_reply_to plus rel_type,
 * event_id and key fields.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts any subset of them.
 */
@Serializable
data class MatrixRelation(
    @SerialName("m.in_reply_to") val inReplyTo: MatrixReplyReference? = null,
    @SerialName("rel_type") val relationType: String? = null,
    @SerialName("event_id") val eventId: String? = null,
    val key: String? = null,
)
