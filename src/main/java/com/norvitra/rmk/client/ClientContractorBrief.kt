/*
 * Serializable contractor summary pairing INN with legal name, read from the legal_name JSON key.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientContractorBrief(
    val inn: String,
    @SerialName("legal_name") val legalName: String,
)
