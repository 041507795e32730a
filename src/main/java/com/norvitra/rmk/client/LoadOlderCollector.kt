/*
 * Turns each value collected from a Boolean flow into a call to loadOlder, so collecting a flow
 * into this object drives paging. All chat state is passed in as MutableState references, so
 * loadOlder reads and writes the same state the rest of the screen holds.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState

import com.norvitra.shared.messenger.MatrixEvent

import kotlinx.coroutines.flow.FlowCollector

internal class LoadOlderCollector(
    private val pagingState: MutableState<Boolean>,
    private val canPageState: MutableState<Boolean>,
    private val nextTokenState: MutableState<String?>,
    private val repository: ClientCasesRepository,
    private val roomId: String,
    private val errorState: MutableState<String?>,
    private val messagesState: MutableState<List<ClientChatMessage>>,
    private val matrixEventsState: MutableState<List<MatrixEvent>>,
    private val session: ClientSession,
) : FlowCollector<Boolean> {
    // Every emitted signal triggers loading the next older page; the value itself is not used.
    override suspend fun emit(value: Boolean) {
        // Because emit suspends until loadOlder returns, each signal's load finishes before this
        // collector accepts the next signal.
        loadOlder(
            pagingState = pagingState,
            canPageState = canPageState,
            nextTokenState = nextTokenState,
            repository = repository,
            roomId = roomId,
            errorState = errorState,
            messagesState = messagesState,
            matrixEventsState = matrixEventsState,
            session = session,
        )
    }
}
