/*
 * Serializable login body carrying a phone, an account_type defaulting to client, and an optional
 * inn.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val phone: String,
    @SerialName("account_type")
    val accountType: String = "client",
    val inn: String? = null,
)
