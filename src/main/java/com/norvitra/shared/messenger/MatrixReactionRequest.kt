/*
 * Serializable reaction body whose relation is written under the JSON key "m.relates_to".
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MatrixReactionRequest(
    @SerialName("m.relates_to") val relatesTo: MatrixRelation,
)
