/*
 * Applies each timeline update to Compose state. It merges the events into the event and message
 * lists, and after a truncated sync it pages backwards through the repository to fill the gap.
 * Then it may scroll to the newest message.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixTimelineUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class TimelineUpdateCollector(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<ClientChatMessage>>,
    private val matrixEvents: MutableState<List<MatrixEvent>>,
    private val session: ClientSession,
    private val repository: ClientCasesRepository,
    private val roomId: String,
    private val error: MutableState<String?>,
) : FlowCollector<MatrixTimelineUpdate> {
    override suspend fun emit(value: MatrixTimelineUpdate) {
        // This is read before merging so that a new last message can be noticed afterwards.
        val previousLastEventId = readMessages(messages).lastOrNull()?.eventId
        // Index 0 is where the newest message is shown, so being within the first three items
        // means the user is following the latest messages.
        val shouldFollowLatest = listState.firstVisibleItemIndex <= 2
        // These are the ids known before this update; a page that contains any of them has reached
        // the old events.
        val knownEventIds = readMatrixEvents(matrixEvents).mapNotNull { it.eventId }.toMutableSet()
        mergeMatrixEvents(matrixEvents, messages, session, value.events)
        if (value.limited) {
            // The sync was truncated: page backwards until an already known event shows up.
            var nextBatch = value.previousBatch
            var overlapFound = false
            while (nextBatch != null && !overlapFound) {
                val page = scope.runCatching { repository.messages(roomId, nextBatch) }
                    .getOrElse {
                        error.value = it.message ?: "Не удалось восстановить новые сообщения"
                        // A failed page stops the backfill, and pages merged earlier are kept.
                        break
                    }
                overlapFound = page.chunk.any { event -> event.eventId?.let(knownEventIds::contains) == true }
                mergeMatrixEvents(matrixEvents, messages, session, page.chunk)
                // A null or repeated end token stops the loop, which would otherwise ask for the
                // same page forever.
                nextBatch = page.end.takeIf { it != nextBatch }
            }
        }
        val latestMessage = readMessages(messages).lastOrNull()
        if (
            value.events.isNotEmpty() &&
            latestMessage != null &&
            latestMessage.eventId != null &&
            latestMessage.eventId != previousLastEventId &&
            (latestMessage.mine || shouldFollowLatest)
        ) {
            listState.animateScrollToItem(0)
        }
    }
}
