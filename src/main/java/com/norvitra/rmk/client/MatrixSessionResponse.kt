/*
 * Decodes a session reply via kotlinx.serialization, mapping snake_case JSON keys onto camelCase
 * properties.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixSessionResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("user_id") val userId: String,
)
