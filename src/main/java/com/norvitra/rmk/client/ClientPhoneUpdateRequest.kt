/*
 * Holds one phone string; @Serializable lets kotlinx.serialization encode and decode it.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.Serializable

@Serializable
data class ClientPhoneUpdateRequest(
    val phone: String
)
