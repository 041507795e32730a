/*
 * Serializable request carrying the phone and inn strings used to resolve client access.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.Serializable

@Serializable
data class ClientAccessResolutionRequest(
    val phone: String,
    val inn: String
)
