/*
 * JSON body of a profile avatar read, where an absent or null avatar_url decodes to null.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MatrixAvatarProfileResponse(
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
