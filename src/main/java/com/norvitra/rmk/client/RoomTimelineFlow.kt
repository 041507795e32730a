/*
 * Narrows a shared timeline stream to one room: every collect call starts the upstream again and
 * wraps the caller's collector in a RoomFilteringCollector.
 */
package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixTimelineUpdate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoomTimelineFlow(
    private val upstream: Flow<MatrixTimelineUpdate>,
    private val roomId: String,
) : Flow<MatrixTimelineUpdate> {
    override suspend fun collect(collector: FlowCollector<MatrixTimelineUpdate>) {
        upstream.collect(RoomFilteringCollector(collector, roomId))
    }
}
