/*
 * Serializable contractor registration details; snake_case JSON keys map to properties, and a
 * missing exists field decodes as false.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientContractorLookup(
    @SerialName("legal_name") val legalName: String,
    val inn: String,
    val kpp: String,
    val ogrn: String,
    @SerialName("legal_address") val legalAddress: String,
    val exists: Boolean = false,
)
