/*
 * Serializable registration payload: three properties map to snake_case JSON keys, and managerCode
 * defaults to null.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientRegisterRequest(
    val phone: String,
    @SerialName("full_name") val fullName: String,
    val inn: String,
    @SerialName("manager_code") val managerCode: String? = null,
    @SerialName("client_type") val clientType: String,
)
