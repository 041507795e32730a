/*
 * Carries an edited message's type and text, each null when absent from input.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MatrixEditedContent(
    val msgtype: String? = null,
    val body: String? = null
)
