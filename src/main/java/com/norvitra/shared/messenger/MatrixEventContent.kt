/*
 * Gathers the fields of many Matrix event content kinds into one serializable type, so messages,
 * media, membership, room state, edits and redactions decode alike.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default, so content missing any key still decodes;
 * SerialName maps keys such as m.relates_to onto Kotlin names.
 */
@Serializable
data class MatrixEventContent(
    val msgtype: String? = null,
    val body: String? = null,
    val url: String? = null,
    val info: MatrixMediaInfo? = null,
    val membership: String? = null,
    val displayname: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val revision: Long? = null,
    @SerialName("type") val roomType: String? = null,
    val name: String? = null,
    val topic: String? = null,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("m.relates_to") val relatesTo: MatrixRelation? = null,
    @SerialName("m.new_content") val newContent: MatrixEditedContent? = null,
    val reason: String? = null,
    val redacts: String? = null
)
