/*
 * Uploads to the stub server with the media client's byte cache on or off. It then closes the HTTP
 * client, so that later reads can only be served from the cache.
 */
package com.norvitra.shared.messenger

import com.norvitra.rmk.client.StubAccounts
import com.norvitra.rmk.client.createPlatformHttpClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

/** The media cache keeps small uploads for offline reads and evicts by size and count. */
class MatrixMediaCacheTest {
    @Test
    fun cacheKeepsSmallItemsAndEvictsTheOldest() = runBlocking<Unit> {
        val session = StubAccounts.client("79161234567")
        val http = createPlatformHttpClient()
        val media = MatrixMediaClient(MatrixSession(session.homeserverUrl, session.accessToken, session.userId), http)
        val first = media.upload(byteArrayOf(1), "a.bin", "application/octet-stream", cacheBytes = true)
        val large = media.upload(ByteArray(9 * 1024 * 1024), "b.bin", "application/octet-stream", cacheBytes = true)
        val notCached = media.upload(byteArrayOf(2), "c.bin", "application/octet-stream", cacheBytes = false)
        // The 64 later small uploads push out the first one, yet all 64 stay readable. The 9 MiB
        // upload and the one with cacheBytes false must fail to read.
        val recent = (1..64).map { media.upload(byteArrayOf(it.toByte()), "$it.bin", "application/octet-stream", cacheBytes = true) }
        http.close()
        // With the network gone, only what the cache kept can be read.
        assertTrue(media.bytes(recent.last()).contentEquals(byteArrayOf(64)))
        assertTrue(media.bytes(recent.first()).contentEquals(byteArrayOf(1)))
        for (gone in listOf(first, large, notCached)) {
            assertTrue(runCatching { media.bytes(gone) }.isFailure)
        }
    }
}
