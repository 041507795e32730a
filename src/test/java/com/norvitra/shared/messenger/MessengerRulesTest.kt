/*
 * Unit tests of messenger helpers that need no server: outbox delivery states, the per-owner read
 * marker journal and read marker retries in virtual time. They also cover folding of edits,
 * redactions and reactions, day labels in a given zone, and receipt merging and counting. Invalid
 * input must raise IllegalArgumentException, as checked by the local assertThrows.
 */
package com.norvitra.shared.messenger

import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessengerRulesTest {
    @Test
    fun outboxEntryMovesBetweenSendingSentAndFailed() {
        // The transaction id joins its three parts with hyphens. A new entry starts as Sending,
        // and a retry after failure raises attempt to 2 and clears the error.
        val entry = createMatrixOutboxEntry(matrixTransactionId("android", 1000, 7), 1000)
        assertEquals("android-1000-7", entry.transactionId)
        assertEquals(MatrixMessageDelivery.Sending, entry.delivery)
        val failed = entry.markMatrixSendFailed("offline")
        val retry = failed.beginMatrixSendRetry()
        assertEquals(2, retry.attempt)
        assertNull(retry.error)
        val sent = retry.markMatrixSendSucceeded("\$event")
        assertEquals(MatrixMessageDelivery.Sent, sent.delivery)
        assertEquals(2, sent.attempt)
        assertEquals("\$event", sent.eventId)
        // A retry is only accepted after a failure, and blank event or transaction ids are
        // rejected.
        assertThrows { entry.beginMatrixSendRetry() }
        assertThrows { entry.markMatrixSendSucceeded(" ") }
        assertThrows { createMatrixOutboxEntry("", 0) }
        assertThrows { matrixTransactionId(" ", 0, 0) }
    }

    @Test
    fun readMarkerJournalRoundTripsPerOwner() {
        // The owner's id comes first, then one tab-separated room and event per line, sorted by
        // room.
        val encoded = encodeMatrixReadMarkerJournal("@me:hs", mapOf("!b" to "\$2", "!a" to "\$1"))
        assertEquals("@me:hs\n!a\t\$1\n!b\t\$2", encoded)
        assertEquals(mapOf("!a" to "\$1", "!b" to "\$2"), decodeMatrixReadMarkerJournal(encoded, "@me:hs"))
        assertEquals(emptyMap<String, String>(), decodeMatrixReadMarkerJournal(encoded, "@other:hs"))
        // Lines without a tab, or with an empty room or event, are skipped rather than failing the
        // whole journal.
        assertEquals(mapOf("!c" to "\$3"), decodeMatrixReadMarkerJournal("@me:hs\nbad\n\tx\n!d\t\n!c\t\$3", "@me:hs"))
        // A tab inside a room id would break the line format, so encoding rejects it.
        assertThrows { encodeMatrixReadMarkerJournal("@me:hs", mapOf("!a\tb" to "\$1")) }
    }

    @Test
    fun readMarkerRetriesWithCappedBackoffUntilAccepted() = runTest {
        var attempts = 0
        // Two failures cost 1500 ms of virtual time under runTest, 500 plus 1000, and the third
        // attempt succeeds.
        val accepted = retryMatrixReadMarkerUntilAccepted(MatrixReadMarkerRetryPolicy(500, 1000), { true }) {
            attempts += 1
            if (attempts < 3) error("offline") else true
        }
        assertTrue(accepted)
        assertEquals(3, attempts)
        assertEquals(1500L, testScheduler.currentTime)
        // When the marker is no longer current, the call gives false. A cap below the initial
        // delay is rejected.
        assertFalse(retryMatrixReadMarkerUntilAccepted(isCurrent = { false }) { true })
        assertThrows { MatrixReadMarkerRetryPolicy(500, 100) }
    }

    @Test
    fun relationsFoldEditsRedactionsAndReactions() {
        fun message(id: String, sender: String, ts: Long, body: String, relation: MatrixRelation? = null) =
            MatrixEvent("m.room.message", id, sender = sender, originServerTimestamp = ts,
                content = MatrixEventContent(msgtype = "m.text", body = body, relatesTo = relation,
                    newContent = relation?.takeIf { it.relationType == "m.replace" }?.let { MatrixEditedContent("m.text", body) }))
        fun reaction(id: String, sender: String, target: String) =
            MatrixEvent("m.reaction", id, sender = sender, content = MatrixEventContent(relatesTo = MatrixRelation(relationType = "m.annotation", eventId = target, key = "👍")))
        // Only edits by the original sender count, so the later $e2 wins. @other's edit comes
        // later still but is not taken.
        val events = listOf(
            message("\$a", "@me", 1, "hello"),
            message("\$e1", "@me", 2, "edited", MatrixRelation(relationType = "m.replace", eventId = "\$a")),
            message("\$e2", "@me", 3, "edited again", MatrixRelation(relationType = "m.replace", eventId = "\$a")),
            message("\$x", "@other", 4, "hijack", MatrixRelation(relationType = "m.replace", eventId = "\$a")),
            message("\$gone", "@other", 5, "secret"),
            MatrixEvent("m.room.redaction", "\$r", sender = "@other", redacts = "\$gone"),
            reaction("\$re1", "@other", "\$a"),
            reaction("\$re2", "@me", "\$a"),
        )
        val snapshot = matrixRelationSnapshot(events)
        assertEquals(setOf("\$gone"), snapshot.redactedEventIds)
        assertEquals("\$e2", snapshot.latestEditsByTarget["\$a"]?.eventId)
        assertEquals(2, snapshot.reactionsByTarget["\$a"]?.size)

        // This redaction names its target in content.redacts rather than at the top level, and it
        // still removes $re1.
        val merged = mergeMatrixReactionEvents(emptyList(), events + MatrixEvent("m.room.redaction", "\$r2", content = MatrixEventContent(redacts = "\$re1")))
        assertEquals(listOf("\$re2"), merged.map { it.eventId })
    }

    @Test
    fun dayKeysAndLabelsFollowTheGivenTimeZone() {
        val moscow = TimeZone.of("Europe/Moscow")
        // 2026-03-04 22:30 UTC is already 5 March in Moscow.
        val lateEvening = Instant.parse("2026-03-04T22:30:00Z").toEpochMilliseconds()
        val earlier = Instant.parse("2026-03-04T20:30:00Z").toEpochMilliseconds()
        // In Moscow (UTC+3), 22:30 and 20:30 UTC become 01:30 and 23:30 on different days, while
        // in UTC they share one day.
        assertTrue(matrixMessagesShareDay(lateEvening, earlier, TimeZone.UTC))
        assertFalse(matrixMessagesShareDay(lateEvening, earlier, moscow))
        // A zero timestamp has no day key and never shares a day, not even with itself.
        assertNull(matrixMessageDayKey(0, moscow))
        assertFalse(matrixMessagesShareDay(0, 0, moscow))
        val now = Instant.parse("2026-03-05T09:00:00Z").toEpochMilliseconds()
        // At 09:00 UTC the Moscow day matches that of 01:30, giving Сегодня. In UTC the late
        // evening falls on the previous day, giving Вчера. Three days back shows day and month
        // only, and 365 days back adds the year.
        assertEquals("Сегодня", formatMatrixMessageDay(lateEvening, now, moscow))
        assertEquals("Вчера", formatMatrixMessageDay(lateEvening, now, TimeZone.UTC))
        assertEquals("2 марта", formatMatrixMessageDay(now - 3 * 86_400_000L, now, moscow))
        assertEquals("5 марта 2025", formatMatrixMessageDay(now - 365 * 86_400_000L, now, moscow))
        assertEquals("01:30", formatMatrixMessageTime(lateEvening, moscow))
    }

    @Test
    fun receiptsMergeNewestPerUserAndCountReaders() {
        // The stored @a receipt at ts 20 beats the incoming one at ts 10, and @b is added at $1.
        // The typing event is passed over.
        val receipts = mergeMatrixSyncReadReceipts(
            mapOf("@a" to MatrixReadReceiptPosition("\$2", 20)),
            listOf(
                MatrixSyncEphemeralEvent("m.typing"),
                MatrixSyncEphemeralEvent("m.receipt", mapOf(
                    "\$1" to MatrixSyncReceiptTypes(mapOf("@a" to MatrixSyncReceiptData(10), "@b" to MatrixSyncReceiptData(15))),
                    "\$3" to MatrixSyncReceiptTypes(mapOf("@me" to MatrixSyncReceiptData(30))),
                )),
            ),
        )
        assertEquals("\$2", receipts["@a"]?.eventId)
        assertEquals("\$1", receipts["@b"]?.eventId)
        // Counts skip @me, and a reader of $2 also counts for $1. @c's event is not in the list,
        // so @c counts nowhere. That gives @a and @b for $1, @a for $2 and nobody for $3.
        val counts = matrixReadCounts(listOf("\$1", "\$2", "\$3"), receipts + ("@c" to MatrixReadReceiptPosition("\$gone", 1)), "@me")
        assertEquals(mapOf("\$1" to 2, "\$2" to 1, "\$3" to 0), counts)
    }

    @Test
    fun syncWithTypingEventStillDecodesItsReceipts() {
        // The typing event's content differs in shape from a receipt's, and decoding must still
        // succeed. ${'$'} puts a literal dollar into the raw string.
        val sync = Json.decodeFromString<MatrixSyncResponse>(
            """{"next_batch":"s2","rooms":{"join":{"!r":{"ephemeral":{"events":[
                {"type":"m.typing","content":{"user_ids":["@b"]}},
                {"type":"m.receipt","content":{"${'$'}1":{"m.read":{"@b":{"ts":15}}}}}]}}}}}"""
        )
        val events = sync.rooms?.join?.get("!r")?.ephemeral?.events.orEmpty()
        assertEquals("\$1", mergeMatrixSyncReadReceipts(emptyMap(), events)["@b"]?.eventId)
    }

    /**
     * Only IllegalArgumentException passes, so error() or any other exception fails the assertion.
     */
    private fun assertThrows(block: () -> Unit) {
        val thrown = runCatching(block).exceptionOrNull()
        assertTrue("expected an IllegalArgumentException", thrown is IllegalArgumentException)
    }
}
