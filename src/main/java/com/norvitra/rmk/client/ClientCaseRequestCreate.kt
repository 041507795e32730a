/*
 * Body of a request that opens a case for the contractor given by contractor_inn.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientCaseRequestCreate(
    @SerialName("contractor_inn") val contractorInn: String,
)
