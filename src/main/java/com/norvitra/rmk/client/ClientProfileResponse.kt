/*
 * Profile of the signed-in client as the server returns it. Only account_id and phone are
 * required; any other field the server leaves out gets its default.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientProfileResponse(
    @SerialName("account_id") val accountId: String,
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("corporate_email") val corporateEmail: String? = null,
    val phone: String,
    val roles: List<WorkRoleResponse> = emptyList(),
    val permissions: List<String> = emptyList(),
    @SerialName("name_confirmed") val nameConfirmed: Boolean = false,
)
