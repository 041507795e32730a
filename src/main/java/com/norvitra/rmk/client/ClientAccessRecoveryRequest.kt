/*
 * Serializable recovery body: a recovery token plus a full name, with snake_case JSON names.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientAccessRecoveryRequest(
    @SerialName("recovery_token") val recoveryToken: String,
    @SerialName("full_name") val fullName: String,
)
