package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The INN already has a client under another phone; the token lets that client's access move to
 * the phone now entered.
 */
@Serializable
data class ClientAccessConflict(
    @SerialName("client_name") val clientName: String,
    @SerialName("recovery_token") val recoveryToken: String,
)
