/*
 * Binds one chat message and the shared screen state into a no-argument function that calls
 * retryMessage, so a UI callback can retry that message. The scope, message list, pending image
 * map and error state are shared references, so retryMessage acts on live screen state.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState

import com.norvitra.shared.messenger.PreparedMatrixChatImage

import kotlinx.coroutines.CoroutineScope

internal class RetryMessageAction(
    private val message: ClientChatMessage,
    private val scope: CoroutineScope,
    private val messagesState: MutableState<List<ClientChatMessage>>,
    private val repository: ClientCasesRepository,
    private val roomId: String,
    private val pendingImageOutboxState: MutableState<Map<String, PreparedMatrixChatImage>>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = retryMessage(
        scope = scope,
        messagesState = messagesState,
        repository = repository,
        roomId = roomId,
        pendingImageOutboxState = pendingImageOutboxState,
        errorState = errorState,
        message = message,
    )
}
