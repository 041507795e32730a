/*
 * Serializable payload of inns and contractor briefs, each defaulting to an empty list when
 * missing.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.Serializable

@Serializable
data class ClientContractorsResponse(
    val inns: List<String> = emptyList(),
    val contractors: List<ClientContractorBrief> = emptyList()
)
