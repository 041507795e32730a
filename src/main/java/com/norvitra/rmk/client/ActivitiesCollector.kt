/*
 * Pushes every map the flow emits into a Compose mutable state, replacing the previous value whole
 * so readers see the latest snapshot.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ActivitiesCollector(
    private val activitiesState: MutableState<Map<String, ClientCaseRoomActivity>>
) : FlowCollector<Map<String, ClientCaseRoomActivity>> {
    override suspend fun emit(value: Map<String, ClientCaseRoomActivity>) {
        activitiesState.value = value
    }
}
