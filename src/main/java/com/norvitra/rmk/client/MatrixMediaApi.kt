/*
 * Adapts a ClientSession to the shared MatrixMediaClient. It forwards uploads, avatar lookups and
 * updates, and media downloads, and splits each ProcessedMatrixImage into its bytes, file name and
 * MIME type.
 */
package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixMediaClient
import com.norvitra.shared.messenger.MatrixSession
import com.norvitra.shared.messenger.ProcessedMatrixImage
import io.ktor.client.HttpClient

internal class MatrixMediaApi(session: ClientSession, client: HttpClient) {
    /**
     * Built once, when the wrapper is created, from the session's homeserver URL, access token and
     * user id.
     */
    private val delegate = MatrixMediaClient(MatrixSession(session.homeserverUrl, session.accessToken, session.userId), client)

    suspend fun upload(image: ProcessedMatrixImage): String = delegate.upload(image.bytes, image.fileName, image.mimeType, true)

    suspend fun avatarUrl(userId: String): String? = delegate.avatarUrl(userId)

    suspend fun setOwnAvatar(image: ProcessedMatrixImage): String = delegate.setOwnAvatar(image.bytes, image.fileName, image.mimeType)

    suspend fun bytes(mxcUri: String): ByteArray = delegate.bytes(mxcUri)
}
