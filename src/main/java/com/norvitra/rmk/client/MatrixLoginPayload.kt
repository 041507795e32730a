/*
 * Serializable Matrix JWT login body where callers pass only the token, and type and
 * initial_device_display_name fall back to defaults.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixLoginPayload(
    val type: String = "org.matrix.login.jwt",
    val token: String,
    @SerialName("initial_device_display_name")
    val initialDeviceDisplayName: String = "RMK \u041a\u043b\u0438\u0435\u043d\u0442",
)
