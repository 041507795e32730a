/*
 * Serializable note record that the note store encodes to and decodes from JSON.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.Serializable

@Serializable
internal data class OrganizerNote(
    val id: String,
    val text: String,
    val updatedAt: Long,
)
