/*
 * Calls a Matrix homeserver's media and profile endpoints with the session's bearer token to
 * upload bytes, download them by mxc URI, and read or set a user's avatar URL. Downloaded bytes,
 * and uploaded bytes when requested, go into one in-memory cache. The cache keeps
 * least-recently-used order and is capped by entry count, total bytes and per-item size.
 * setOwnAvatar runs upload and then a profile update, while bytes checks the cache before fetching
 * through matrixMediaDownloadUrl. Any non-success status throws IllegalStateException, except a
 * 404 on the avatar lookup.
 */
package com.norvitra.shared.messenger

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MatrixMediaClient(
    private val session: MatrixSession,
    private val client: HttpClient,
) {
    /**
     * Guards byteCache and cachedByteCount; putCached relies on its caller holding this lock.
     */
    private val cacheMutex = Mutex()
    /**
     * Insertion order doubles as recency order: the first key is the next to evict, and a cache
     * hit is moved to the end.
     */
    private val byteCache = LinkedHashMap<String, ByteArray>()
    /**
     * Running total of the sizes of all cached arrays, kept in step by putCached.
     */
    private var cachedByteCount = 0L

    suspend fun upload(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        cacheBytes: Boolean,
    ): String {
        val response = client.post("${session.homeserverUrl.trimEnd(*charArrayOf())}/_matrix/media/v3/upload") {
            bearerAuth(session.accessToken)
            parameter("filename", fileName)
            contentType(ContentType.parse(mimeType))
            setBody(bytes)
        }

        if (!response.status.isSuccess()) {
            throw IllegalStateException("Файл не загружен (${response.status.value})")
        }

        val contentUri = response.body<MatrixMediaUploadResponse>().contentUri
        // The bytes are cached only after a successful upload, keyed by the returned mxc URI, so a
        // later bytes() call for that URI needs no download.
        if (cacheBytes) {
            cacheMutex.withLock {
                putCached(cacheKey = contentUri, bytes = bytes)
            }
        }
        return contentUri
    }

    suspend fun avatarUrl(userId: String): String? {
        val response = client.get(profileAvatarUrl(userId)) {
            bearerAuth(session.accessToken)
        }
        // A 404 means the user has no avatar set, so it yields null rather than an error.
        if (response.status.value == 404) return null
        if (!response.status.isSuccess()) {
            throw IllegalStateException("Не удалось загрузить аватар (${response.status.value})")
        }

        return response.body<MatrixAvatarProfileResponse>()
            .avatarUrl
            ?.takeIf { it.startsWith("") }
    }

    suspend fun setOwnAvatar(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): String {
        // Caching the upload lets the new avatar be shown without downloading it back; if the PUT
        // below fails, the exception propagates and the uploaded media is not removed.
        val contentUri = upload(
            bytes = bytes,
            fileName = fileName,
            mimeType = mimeType,
            cacheBytes = true,
        )
        val response = client.put(profileAvatarUrl(session.userId)) {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(MatrixAvatarUpdateRequest(contentUri))
        }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("Не удалось сохранить аватар (${response.status.value})")
        }
        return contentUri
    }

    suspend fun bytes(mxcUri: String): ByteArray {
        cacheMutex.withLock {
            // Re-insert the hit so it becomes the most recently used entry.
            byteCache.remove(mxcUri)?.also { cached ->
                byteCache[mxcUri] = cached
                // This return exits bytes() directly from inside the inline withLock block, which
                // still releases the lock.
                return cached
            }
        }

        // The lock is not held during the network call, so two concurrent misses can both
        // download, and the later putCached replaces the earlier entry.
        val url = matrixMediaDownloadUrl(session.homeserverUrl, mxcUri)
        val response = client.get(url) {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("Не удалось загрузить файл (${response.status.value})")
        }

        return response.body<ByteArray>().also { downloaded ->
            cacheMutex.withLock {
                putCached(cacheKey = mxcUri, bytes = downloaded)
            }
        }
    }

    private fun profileAvatarUrl(userId: String): String =
        "${session.homeserverUrl.trimEnd(*charArrayOf())}/_matrix/client/v3/profile/${userId.encodeURLPathPart()}/avatar_url"

    private fun putCached(
        cacheKey: String,
        bytes: ByteArray,
    ) {
        // Removing any earlier entry first keeps the byte count correct when a key is replaced,
        // and it drops the stale copy even when the new bytes are too large to cache.
        cachedByteCount -= byteCache.remove(cacheKey)?.size?.toLong() ?: 0L
        if (bytes.size.toLong() > MAX_SINGLE_CACHE_ITEM_BYTES) return

        byteCache[cacheKey] = bytes
        cachedByteCount += bytes.size.toLong()
        // Evict the oldest entries until both limits are met.
        while (byteCache.size > MAX_CACHE_ENTRIES || cachedByteCount > MAX_CACHE_BYTES) {
            // Example: with 20 MiB cached, adding 6 MiB gives 26 MiB, so the oldest entries are
            // removed until the total is at most 24 MiB; the 8 MiB item cap means the new entry
            // alone never exceeds either limit.
            val oldestKey = byteCache.keys.firstOrNull() ?: return
            cachedByteCount -= byteCache.remove(oldestKey)?.size?.toLong() ?: 0L
        }
    }

    private companion object {
        const val MAX_CACHE_BYTES = 24L * 1024 * 1024
        const val MAX_SINGLE_CACHE_ITEM_BYTES = 8L * 1024 * 1024
        const val MAX_CACHE_ENTRIES = 64
    }
}

fun matrixMediaDownloadUrl(homeserverUrl: String, mxcUri: String): String {
    require(mxcUri.startsWith("mxc://")) { "Некорректная Matrix media-ссылка" }
    val parts = mxcUri.removePrefix("mxc://")
    val serverName = parts.substringBefore('/')
    // With no slash after the server name, mediaId becomes empty and the require below fails.
    val mediaId = parts.substringAfter('/', missingDelimiterValue = "")
    require(serverName.isNotBlank() && mediaId.isNotBlank()) { "Некорректная Matrix media-ссылка" }
    // Server name and media id are encoded as separate path segments of the download URL.
    return "${homeserverUrl.trimEnd('/')}/_matrix/client/v1/media/download/" +
        serverName.encodeURLPathPart() +
        "/" +
        mediaId.encodeURLPathPart()
}
