/*
 * Serializable access result: a status string plus an optional contractor and conflict, each null
 * by default.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.Serializable

@Serializable
data class ClientAccessResolution(
    val status: String,
    val contractor: ClientContractorLookup? = null,
    val conflict: ClientAccessConflict? = null
)
