/*
 * Wraps sendMessage as a no-argument callback, capturing the coroutine scope, session, draft, edit
 * and reply targets, send counter, message list, repository, room id, error state and list state,
 * so a UI event can start a send without passing any of them.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SendMessageAction(
    private val scope: CoroutineScope,
    private val session: ClientSession,
    private val draft: MutableState<String>,
    private val editTarget: MutableState<ClientChatMessage?>,
    private val sendSequence: MutableState<Long>,
    private val messages: MutableState<List<ClientChatMessage>>,
    private val repository: ClientCasesRepository,
    private val roomId: String,
    private val error: MutableState<String?>,
    private val replyDraft: MutableState<ClientChatMessage?>,
    private val listState: LazyListState
) : () -> Unit {
    override fun invoke() {
        sendMessage(scope, session, draft, editTarget, sendSequence, messages, repository, roomId, error, replyDraft, listState)
    }
}
