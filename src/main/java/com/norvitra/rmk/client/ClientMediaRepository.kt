package com.norvitra.rmk.client

import com.norvitra.shared.messenger.ProcessedMatrixImage

/**
 * Matrix media of the signed-in client: the own avatar and the bytes behind mxc:// links.
 */
interface ClientMediaRepository {
    /**
     * The current avatar link of the signed-in client, if it has one.
     */
    suspend fun ownAvatarUrl(): String?

    suspend fun setOwnAvatar(image: ProcessedMatrixImage): String

    suspend fun mediaBytes(mxcUri: String): ByteArray
}
