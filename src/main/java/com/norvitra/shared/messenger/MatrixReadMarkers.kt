package com.norvitra.shared.messenger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Submits one Matrix fully-read + read receipt until the server accepts it, [isCurrent] reports
 * that it is no longer wanted, or the calling coroutine stops being active.
 */
suspend fun retryMatrixReadMarkerUntilAccepted(
    policy: MatrixReadMarkerRetryPolicy = MatrixReadMarkerRetryPolicy(),
    isCurrent: suspend () -> Boolean,
    submit: suspend () -> Boolean,
): Boolean {
    // A zero initial delay means retries run back to back with no pause and the delay never grows.
    var currentDelay = policy.initialDelayMilliseconds

    while (coroutineContext.isActive) {
        if (!isCurrent()) return false
        val accepted = try {
            submit()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            false
        }
        if (accepted) return true

        if (currentDelay > 0) delay(currentDelay)
        // Doubling is capped at the maximum, for example 500, 1000, 2000 with a 2000 cap stays at
        // 2000.
        currentDelay = when {
            currentDelay == 0L -> 0L
            currentDelay >= policy.maximumDelayMilliseconds -> policy.maximumDelayMilliseconds
            else -> (currentDelay * 2).coerceAtMost(policy.maximumDelayMilliseconds)
        }
    }
    // Reached only when the coroutine is no longer active.
    return false
}

/**
 * Encodes one account's per-room read markers: the owner id on the first line, then one
 * tab-separated room/event pair per line, sorted by room id.
 */
fun encodeMatrixReadMarkerJournal(ownerUserId: String, markers: Map<String, String>): String {
    require(ownerUserId.isNotBlank())
    return buildList {
        add(ownerUserId)
        markers.toSortedMap().forEach { (roomId, eventId) ->
            require(roomId.isNotBlank() && '\t' !in roomId && '\n' !in roomId)
            require(eventId.isNotBlank() && '\t' !in eventId && '\n' !in eventId)
            add("$roomId\t$eventId")
        }
    }.joinToString(separator = "\n")
}

/**
 * Returns an empty map for blank data or state belonging to another account; malformed lines
 * are skipped.
 */
fun decodeMatrixReadMarkerJournal(encoded: String?, ownerUserId: String): Map<String, String> {
    if (encoded.isNullOrBlank() || ownerUserId.isBlank()) return emptyMap()
    val lines = encoded.lineSequence().toList()
    // State written for another account is discarded as a whole.
    if (lines.firstOrNull() != ownerUserId) return emptyMap()
    return lines.drop(1).mapNotNull { line ->
        val separator = line.indexOf('\t')
        // A line with no tab or a leading tab has no room id and is skipped.
        val roomId = line.substring(0, separator.takeIf { it > 0 } ?: return@mapNotNull null)
        // A trailing tab means an empty event id, so the line is skipped.
        val eventId = line.substring(separator + 1).takeIf { separator != line.lastIndex }
            ?: return@mapNotNull null
        if (roomId.isBlank() || eventId.isBlank()) null else roomId to eventId
    }.toMap()
}
