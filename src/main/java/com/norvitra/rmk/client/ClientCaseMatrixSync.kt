/*
 * Owns a single IO coroutine scope with a supervisor job for the sync loop and background read
 * markers; close cancels both. Each sync response goes through apply. It raises each room's last
 * activity time, merges read receipts, forwards non-empty or limited timelines, and after the
 * first response signals any room outside the known set. markRead writes its journal under a mutex
 * before sending. A repeat call for the same marker then returns at once, and a newer marker ends
 * the retries of an older one.
 */
package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixReadReceiptPosition
import com.norvitra.shared.messenger.MatrixRoomClient
import com.norvitra.shared.messenger.MatrixSession
import com.norvitra.shared.messenger.MatrixSessionExpiredException
import com.norvitra.shared.messenger.MatrixSyncClient
import com.norvitra.shared.messenger.MatrixSyncConfig
import com.norvitra.shared.messenger.MatrixSyncResponse
import com.norvitra.shared.messenger.MatrixTimelineUpdate
import com.norvitra.shared.messenger.decodeMatrixReadMarkerJournal
import com.norvitra.shared.messenger.encodeMatrixReadMarkerJournal
import com.norvitra.shared.messenger.mergeMatrixSyncReadReceipts
import com.norvitra.shared.messenger.retryMatrixReadMarkerUntilAccepted
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the Matrix sync of the client's case and direct rooms and publishes what it brings: room
 * activity, timeline updates, read receipts, and a signal when a room the list does not know
 * appears. Read markers are journaled per account in [platformStore].
 */
internal class ClientCaseMatrixSync(
    private val session: ClientSession,
    client: HttpClient,
    private val platformStore: KeyValueStore?,
) {
    /**
     * The Matrix session, room client and sync client all share the session's homeserver, token
     * and user id and the given HTTP client.
     */
    private val matrixSession = MatrixSession(session.homeserverUrl, session.accessToken, session.userId)
    private val rooms = MatrixRoomClient(matrixSession, client)
    private val syncClient = MatrixSyncClient(matrixSession, client, MatrixSyncConfig(filter = SYNC_FILTER))
    /**
     * The SupervisorJob keeps a failed child, such as a background markRead, from cancelling the
     * sync loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The key includes the user id, so accounts sharing one store keep separate journals.
     */
    private val journalKey = "matrix.read_markers.${session.userId}"
    private val journalMutex = Mutex()
    /**
     * Set by the first start; null means the loop has not been launched yet.
     */
    private var syncJob: Job? = null
    /**
     * Only ever grows. Rooms are added through start, updateCaseRoomIds and unknown rooms found in
     * a sync, and none are removed.
     */
    private val knownRoomIds = MutableStateFlow<Set<String>>(emptySet())

    private val mutableActivities = MutableStateFlow<Map<String, ClientCaseRoomActivity>>(emptyMap())
    val activities: StateFlow<Map<String, ClientCaseRoomActivity>> = mutableActivities.asStateFlow()
    /**
     * Up to 64 updates can queue for slow collectors before emit suspends the sync loop. With no
     * collector at all, updates are dropped.
     */
    private val mutableTimelineUpdates = MutableSharedFlow<MatrixTimelineUpdate>(extraBufferCapacity = 64)
    val timelineUpdates: SharedFlow<MatrixTimelineUpdate> = mutableTimelineUpdates.asSharedFlow()
    private val mutableReadReceipts = MutableStateFlow<Map<String, Map<String, MatrixReadReceiptPosition>>>(emptyMap())
    val readReceipts: StateFlow<Map<String, Map<String, MatrixReadReceiptPosition>>> = mutableReadReceipts.asStateFlow()
    /**
     * Carries no payload, only a signal; up to 8 signals can be buffered.
     */
    private val mutableCaseChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val caseChanges: SharedFlow<Unit> = mutableCaseChanges.asSharedFlow()

    /** Starts the sync loop once; later calls only add rooms. */
    fun start(roomIds: Set<String>) {
        updateCaseRoomIds(roomIds)
        // Room ids are merged before this guard, so a repeat call still adds rooms without
        // starting a second loop.
        if (syncJob != null) return
        syncJob = scope.launch {
            try {
                // syncClient.run calls apply for each response, together with the flag that marks
                // the initial one.
                syncClient.run(::apply)
            } catch (_: MatrixSessionExpiredException) {
                // The session ended; the loop stops and the list keeps what it has.
            }
        }
    }

    fun updateCaseRoomIds(roomIds: Set<String>) {
        knownRoomIds.update { it + roomIds }
    }

    /**
     * Keeps the later of the new and the stored time, so activity never moves back. For example,
     * stored 500 and local 300 keeps 500.
     */
    fun recordLocalActivity(roomId: String, timestamp: Long) {
        mutableActivities.update { all ->
            val known = all[roomId]
            all + (roomId to ClientCaseRoomActivity(maxOf(timestamp, known?.lastActivityAt ?: 0L)))
        }
    }

    private suspend fun apply(sync: MatrixSyncResponse, initial: Boolean) {
        val joined = sync.rooms?.join.orEmpty()
        var unknownRoom = false
        joined.forEach { (roomId, room) ->
            val timeline = room.timeline
            // Only m.room.message events count. A room with none, or with missing timestamps,
            // yields 0, which maxOf leaves below any stored time.
            val messages = timeline?.events.orEmpty().filter { it.type == "m.room.message" }
            val latest = messages.maxOfOrNull { it.originServerTimestamp ?: 0L } ?: 0L
            mutableActivities.update { all ->
                val known = all[roomId]
                all + (roomId to ClientCaseRoomActivity(maxOf(latest, known?.lastActivityAt ?: 0L)))
            }
            // Receipts come from the ephemeral events and are merged into the room's existing map
            // rather than replacing it.
            room.ephemeral?.events?.takeIf { it.isNotEmpty() }?.let { events ->
                mutableReadReceipts.update { all ->
                    all + (roomId to mergeMatrixSyncReadReceipts(all[roomId].orEmpty(), events))
                }
            }
            // A limited timeline is forwarded even when empty, so listeners learn that events were
            // skipped and get the prev_batch token.
            if (timeline != null && (timeline.events.isNotEmpty() || timeline.limited)) {
                mutableTimelineUpdates.emit(MatrixTimelineUpdate(roomId, timeline.events, timeline.limited, timeline.prevBatch))
            }
            // Rooms in the initial response never raise the unknown-room signal.
            if (!initial && roomId !in knownRoomIds.value) unknownRoom = true
        }
        // When any room is unknown, all joined rooms of this response join the known set, and one
        // signal goes out however many rooms were new.
        if (unknownRoom) {
            updateCaseRoomIds(joined.keys)
            mutableCaseChanges.emit(Unit)
        }
    }

    /**
     * Sends the fully-read marker and receipt for [eventId] until the server takes it, unless a
     * newer marker for the room replaces it meanwhile. A marker already journaled is not sent again.
     */
    suspend fun markRead(roomId: String, eventId: String): Boolean {
        // The journal is read and written under the mutex, so two concurrent calls for one room
        // can't both see the old marker and both send.
        val changed = journalMutex.withLock {
            val journal = readJournal()
            // Already journaled: the lock block yields false, and markRead returns true without
            // any request.
            if (journal[roomId] == eventId) return@withLock false
            // With no store the write is skipped, but the block still reports a change, so the
            // marker is sent.
            platformStore?.putString(journalKey, encodeMatrixReadMarkerJournal(session.userId, journal + (roomId to eventId)))
            true
        }
        if (!changed) return true
        // isCurrent turns false once another marker for the room is journaled; with no store it is
        // always true.
        return retryMatrixReadMarkerUntilAccepted(
            isCurrent = { platformStore == null || journalMutex.withLock { readJournal()[roomId] == eventId } },
            submit = { rooms.markRead(roomId, eventId) },
        )
    }

    /**
     * Runs on the class scope and ignores the Boolean result; close cancels any call still
     * running.
     */
    fun markReadInBackground(roomId: String, eventId: String) {
        scope.launch { markRead(roomId, eventId) }
    }

    private fun readJournal(): Map<String, String> =
        decodeMatrixReadMarkerJournal(platformStore?.getString(journalKey), session.userId)

    fun close() {
        scope.cancel()
    }

    private companion object {
        /**
         * Limits each room timeline to 30 events and turns presence off with an empty type list.
         */
        const val SYNC_FILTER = """{"room":{"timeline":{"limit":30}},"presence":{"types":[]}}"""
    }
}
