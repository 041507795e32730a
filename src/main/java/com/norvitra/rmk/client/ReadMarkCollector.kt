/*
 * Marks a room as read up to each event id the flow emits, ignoring null values and ids equal to
 * the one last submitted.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ReadMarkCollector(
    private val repository: ClientCasesRepository,
    private val roomId: String,
    private val lastSubmittedReadEventId: MutableState<String?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null && value != lastSubmittedReadEventId.value) {
            repository.markRead(roomId, value)
            // This is set only after markRead returns, so if that call throws, the same id is sent
            // again when it next arrives.
            lastSubmittedReadEventId.value = value
        }
    }
}
