/*
 * Body of a request that sets the client's full name.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientProfileUpdateRequest(
    @SerialName("full_name") val fullName: String,
)
