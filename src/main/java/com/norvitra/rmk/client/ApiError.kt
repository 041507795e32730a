/*
 * Error response body whose optional detail field is null when it is absent.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val detail: String? = null,
)
