/*
 * Holds a work role read from JSON, mapping the snake_case role_id and role_key keys to
 * properties.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkRoleResponse(
    @SerialName("role_id") val roleId: String,
    @SerialName("role_key") val roleKey: String,
    val name: String,
)
