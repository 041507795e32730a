/*
 * Forwards a timeline update to the downstream collector only when its roomId matches this
 * collector's room, and drops all others.
 */
package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixTimelineUpdate
import kotlinx.coroutines.flow.FlowCollector

class RoomFilteringCollector(
    private val downstream: FlowCollector<MatrixTimelineUpdate>,
    private val roomId: String,
) : FlowCollector<MatrixTimelineUpdate> {
    override suspend fun emit(value: MatrixTimelineUpdate) {
        if (value.roomId == roomId) {
            downstream.emit(value)
        }
    }
}
