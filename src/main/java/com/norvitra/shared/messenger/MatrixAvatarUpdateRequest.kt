/*
 * JSON body that sets a profile avatar and always writes the avatar_url key.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MatrixAvatarUpdateRequest(
    @SerialName("avatar_url") val avatarUrl: String,
)
