/*
 * Serializable wrapper around one required token string, with no defaults.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.Serializable

@Serializable
data class MatrixLoginInfo(
    val token: String,
)
