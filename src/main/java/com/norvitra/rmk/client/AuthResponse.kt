/*
 * Holds the authentication payload decoded from JSON, mapping snake_case keys onto Kotlin
 * properties.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if account_id, phone, homeserver_url or matrix_login is missing, because they
 * have no defaults. Other absent keys fall back to null, empty lists or false.
 */
@Serializable
data class AuthResponse(
    @SerialName("account_id") val accountId: String,
    val phone: String,
    @SerialName("corporate_email") val corporateEmail: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    val roles: List<WorkRoleResponse> = emptyList(),
    val permissions: List<String> = emptyList(),
    @SerialName("name_confirmed") val nameConfirmed: Boolean = false,
    @SerialName("homeserver_url") val homeserverUrl: String,
    @SerialName("matrix_login") val matrixLogin: MatrixLoginInfo,
)
