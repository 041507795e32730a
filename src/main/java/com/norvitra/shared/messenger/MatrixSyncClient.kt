/*
 * Runs an endless Matrix sync loop against the session's homeserver, passing each parsed response
 * to the callback along with whether it was the first sync. The since token from each response is
 * kept locally and sent with the next request, so the callback sees successive increments.
 * Non-success statuses and thrown errors are retried after a fixed delay. The exceptions are 401
 * and 403, which raise MatrixSessionExpiredException, and cancellation, which propagates.
 */
package com.norvitra.shared.messenger

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

class MatrixSyncClient(
    private val session: MatrixSession,
    private val client: HttpClient,
    private val config: MatrixSyncConfig
) {
    /**
     * Returns Nothing because it exits only by throwing: either a rethrown error or a
     * CancellationException once the coroutine is inactive.
     */
    suspend fun run(onSync: suspend (MatrixSyncResponse, Boolean) -> Unit): Nothing {
        var nextBatch: String? = null
        while (coroutineContext.isActive) {
            runCatching {
                val statement: HttpStatement = client.prepareGet {
                    url(session.homeserverUrl.trimEnd('/') + "/_matrix/client/v3/sync")
                    bearerAuth(session.accessToken)
                    // The initial sync returns immediately instead of long-polling.
                    parameter("timeout", if (nextBatch == null) 0L else config.timeoutMs)
                    config.presence?.let { parameter("set_presence", it) }
                    parameter("filter", config.filter)
                    nextBatch?.let { parameter("since", it) }
                }
                val response = statement.execute()
                if (!response.status.isSuccess()) {
                    if (response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden) {
                        throw MatrixSessionExpiredException(response.status.value)
                    }
                    delay(config.retryDelayMs)
                    return@runCatching
                }
                val sync = response.body<MatrixSyncResponse>()
                // The flag is read before nextBatch changes, so it is true only for the request
                // sent without a since token.
                onSync(sync, nextBatch == null)
                // A blank token keeps the previous one rather than falling back to another initial
                // sync.
                nextBatch = sync.nextBatch.takeIf { it.isNotBlank() } ?: nextBatch
                // If there is still no token, wait before repeating the zero-timeout request so
                // the loop does not spin.
                if (nextBatch == null) {
                    delay(config.retryDelayMs)
                }
            }.onFailure { error ->
                if (error is CancellationException || error is MatrixSessionExpiredException) {
                    throw error
                }
                delay(config.retryDelayMs)
            }
        }
        throw CancellationException("Matrix sync loop completed")
    }
}
