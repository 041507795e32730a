/*
 * Holds the chat logic that works on Compose state holders the caller owns and passes in: the
 * room's known events, the rows built from them, the send counter and the images waiting to be
 * sent. Events from the sync or from paging go through mergeMatrixEvents, which rebuilds the rows
 * and keeps this device's unsent rows beside them. A send first adds a local row keyed by a fresh
 * transaction id and then launches the request. deliverChatMessage finds that row by the same key
 * and marks it sent with its event id, or failed. A failed row can be sent again through
 * retryMessage, which reuses its transaction id and, for images, the stored prepared image.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixMaterializedMessage
import com.norvitra.shared.messenger.MatrixMaterializedReply
import com.norvitra.shared.messenger.MatrixMessageDelivery
import com.norvitra.shared.messenger.MatrixOutboxEntry
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import com.norvitra.shared.messenger.beginMatrixSendRetry
import com.norvitra.shared.messenger.createMatrixOutboxEntry
import com.norvitra.shared.messenger.markMatrixSendFailed
import com.norvitra.shared.messenger.markMatrixSendSucceeded
import com.norvitra.shared.messenger.materializeMatrixMessages
import com.norvitra.shared.messenger.matrixEventIdentity
import com.norvitra.shared.messenger.matrixTransactionId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One chat row: a message as the room's events make it, plus the outbox entry of a message this
 * device sent until the server's copy arrives.
 */
data class ClientChatMessage(
    val message: MatrixMaterializedMessage,
    val outbox: MatrixOutboxEntry? = null,
) {
    /**
     * For rows this device created, the key is the transaction id, which is how replaceChatMessage
     * and the image outbox find them again.
     */
    val key: String get() = message.key
    val eventId: String? get() = message.eventId
    val timestamp: Long get() = message.timestamp
    val mine: Boolean get() = message.mine
    /**
     * Rows built only from room events have no outbox entry, so they always count as sent.
     */
    val delivery: MatrixMessageDelivery get() = outbox?.delivery ?: MatrixMessageDelivery.Sent
}

/** The next transaction id of this chat's sends. */
internal fun nextChatTransactionId(sendSequence: MutableState<Long>): String {
    // The counter goes up before the id is built, so two sends in the same millisecond still get
    // different ids. Starting from 0, the first id uses sequence 1.
    sendSequence.value += 1
    return matrixTransactionId("android", currentEpochMilliseconds(), sendSequence.value)
}

internal fun readMessages(messages: MutableState<List<ClientChatMessage>>): List<ClientChatMessage> = messages.value

internal fun readMatrixEvents(matrixEvents: MutableState<List<MatrixEvent>>): List<MatrixEvent> = matrixEvents.value

internal fun setActionTarget(actionTarget: MutableState<ClientChatMessage?>, message: ClientChatMessage?) {
    actionTarget.value = message
}

internal fun setPendingImage(pendingImage: MutableState<PreparedMatrixChatImage?>, image: PreparedMatrixChatImage?) {
    pendingImage.value = image
}

internal fun setPendingCaption(pendingCaption: MutableState<String>, caption: String) {
    pendingCaption.value = caption
}

internal fun setError(error: MutableState<String?>, message: String?) {
    error.value = message
}

internal fun setImagePreparing(imagePreparing: MutableState<Boolean>, preparing: Boolean) {
    imagePreparing.value = preparing
}

/**
 * Adds [events] to the room's known events (an event seen again replaces the older copy) and
 * rebuilds the rows from them; rows of this device's sends stay until the server's copy is there.
 */
internal fun mergeMatrixEvents(
    matrixEvents: MutableState<List<MatrixEvent>>,
    messages: MutableState<List<ClientChatMessage>>,
    session: ClientSession,
    events: List<MatrixEvent>,
) {
    // The identity combines event id, type, sender and server timestamp, so the same event seen
    // again maps to the same key.
    val identity = { event: MatrixEvent -> matrixEventIdentity(event.eventId, event.type, event.sender, event.originServerTimestamp) }
    val merged = LinkedHashMap<String, MatrixEvent>()
    // Existing events go in first and new ones after. A new copy under an existing key replaces
    // the old value, while LinkedHashMap keeps the old position; unseen events are appended in the
    // order they came.
    matrixEvents.value.forEach { merged[identity(it)] = it }
    events.forEach { merged[identity(it)] = it }
    matrixEvents.value = merged.values.toList()
    // The rows are rebuilt from the whole event list each time, with the signed-in user's id
    // passed along, rather than patched in place.
    val rows = materializeMatrixMessages(matrixEvents.value, session.userId).map { ClientChatMessage(it) }
    val arrived = rows.mapNotNull { it.eventId }.toSet()
    // A local row stays while it has an outbox entry and its event id is still unknown or not yet
    // among the rebuilt rows. For example, a row sent as "$a" is dropped by the first merge that
    // brings event "$a", leaving only the server's row.
    val local = messages.value.filter { it.outbox != null && (it.eventId == null || it.eventId !in arrived) }
    messages.value = (rows + local).sortedBy(MergeMatrixEventsTimestampSelector)
}

internal suspend fun loadOlder(
    pagingState: MutableState<Boolean>,
    canPageState: MutableState<Boolean>,
    nextTokenState: MutableState<String?>,
    repository: ClientCasesRepository,
    roomId: String,
    errorState: MutableState<String?>,
    messagesState: MutableState<List<ClientChatMessage>>,
    matrixEventsState: MutableState<List<MatrixEvent>>,
    session: ClientSession,
) {
    // Returns at once while a page is loading or after history ran out, so two loads never share a
    // token.
    if (pagingState.value || !canPageState.value) return
    pagingState.value = true
    runCatching { repository.messages(roomId, nextTokenState.value) }
        .onSuccess { page ->
            mergeMatrixEvents(matrixEventsState, messagesState, session, page.chunk)
            nextTokenState.value = page.end
            // Paging stops when the server gives no end token or an empty chunk. For example, a
            // page whose end is set but which has zero events still ends paging.
            canPageState.value = page.end != null && page.chunk.isNotEmpty()
        }
        .onFailure { setError(errorState, it.message ?: "Не удалось загрузить историю") }
    // Cleared after either outcome, so a failed load does not block later ones.
    pagingState.value = false
}

private fun replaceChatMessage(messages: MutableState<List<ClientChatMessage>>, key: String, change: (ClientChatMessage) -> ClientChatMessage) {
    // Every row with the key is changed and the others are kept; an unknown key leaves the list
    // unchanged.
    messages.value = messages.value.map { if (it.key == key) change(it) else it }
}

/** Sends the row's text or image; the row turns sent with its event id, or failed with the reason. */
private fun deliverChatMessage(
    scope: CoroutineScope,
    messages: MutableState<List<ClientChatMessage>>,
    pendingImageOutbox: MutableState<Map<String, PreparedMatrixChatImage>>?,
    error: MutableState<String?>,
    key: String,
    send: suspend () -> String,
) = scope.launch {
    runCatching { send() }
        .onSuccess { eventId ->
            replaceChatMessage(messages, key) { it.copy(message = it.message.copy(eventId = eventId), outbox = it.outbox?.markMatrixSendSucceeded(eventId)) }
            // The prepared image is removed only after success. After a failure it stays in the
            // map so that retryMessage can send it again.
            pendingImageOutbox?.let { it.value = it.value - key }
        }
        .onFailure { cause ->
            replaceChatMessage(messages, key) { it.copy(outbox = it.outbox?.markMatrixSendFailed(cause.message)) }
            setError(error, cause.message ?: "Сообщение не отправлено")
        }
}

private fun localChatMessage(session: ClientSession, transactionId: String, body: String, reply: ClientChatMessage?): ClientChatMessage {
    val now = currentEpochMilliseconds()
    // The quoted reply is kept only when the replied-to row has an event id, so a reply to a row
    // not yet sent goes out as a plain message.
    return ClientChatMessage(
        MatrixMaterializedMessage(
            key = transactionId,
            eventId = null,
            sender = session.userId,
            body = body,
            timestamp = now,
            mine = true,
            reply = reply?.eventId?.let { MatrixMaterializedReply(it, reply.message.sender, reply.message.body) },
        ),
        createMatrixOutboxEntry(transactionId, now),
    )
}

/** Sends the draft as a new message, a reply (with the quoted fallback) or an edit of an own message. */
internal fun sendMessage(
    scope: CoroutineScope,
    session: ClientSession,
    draft: MutableState<String>,
    editTarget: MutableState<ClientChatMessage?>,
    sendSequence: MutableState<Long>,
    messages: MutableState<List<ClientChatMessage>>,
    repository: ClientCasesRepository,
    roomId: String,
    error: MutableState<String?>,
    replyDraft: MutableState<ClientChatMessage?>,
    listState: LazyListState,
) {
    // A draft made only of blanks sends nothing and leaves the composer as it was.
    val text = draft.value.trim()
    if (text.isEmpty()) return
    val edit = editTarget.value
    val reply = replyDraft.value
    // The composer, edit mode and reply are cleared before any request, so the send uses the
    // values read above and the user can type again at once.
    draft.value = ""
    editTarget.value = null
    replyDraft.value = null
    val transactionId = nextChatTransactionId(sendSequence)
    val editedEventId = edit?.eventId
    // Only an edit target that has an event id takes the edit path; a target without one falls
    // through and the text goes out as a new message.
    if (editedEventId != null) {
        // An edit adds no local row, and its failure only sets the error text.
        scope.launch {
            runCatching { repository.editText(roomId, editedEventId, text, transactionId) }
                .onFailure { setError(error, it.message ?: "Изменение не сохранено") }
        }
        return
    }
    // The local row must be in the list before delivery starts, because deliverChatMessage finds
    // it by the transaction id to record the result.
    messages.value = (messages.value + localChatMessage(session, transactionId, text, reply)).sortedBy(MergeTimestampSelector)
    deliverChatMessage(scope, messages, null, error, transactionId) {
        repository.send(roomId, text, transactionId, reply?.eventId, reply?.message?.body)
    }
    scope.launch { scrollToTop(listState) }
}

/** Sends the pending image with its caption through the outbox, like a text message. */
internal fun sendImageMessage(
    scope: CoroutineScope,
    session: ClientSession,
    image: PreparedMatrixChatImage,
    caption: String,
    sendSequence: MutableState<Long>,
    messages: MutableState<List<ClientChatMessage>>,
    pendingImageOutbox: MutableState<Map<String, PreparedMatrixChatImage>>,
    repository: ClientCasesRepository,
    roomId: String,
    error: MutableState<String?>,
) {
    val transactionId = nextChatTransactionId(sendSequence)
    // The row shows the trimmed caption, or the image's file name when the caption is blank; a
    // caption of "  " shows the file name. The request itself gets the caption exactly as passed.
    val body = caption.trim().ifEmpty { image.original.fileName }
    // The image is stored under the transaction id before delivery, so a failed send can be
    // retried with the same prepared image.
    pendingImageOutbox.value = pendingImageOutbox.value + (transactionId to image)
    messages.value = (messages.value + localChatMessage(session, transactionId, body, null)).sortedBy(MergeTimestampSelector)
    deliverChatMessage(scope, messages, pendingImageOutbox, error, transactionId) {
        repository.sendImage(roomId, image, caption, transactionId)
    }
}

/** Sends a failed row again under its own transaction id, so the server cannot post it twice. */
internal fun retryMessage(
    scope: CoroutineScope,
    messagesState: MutableState<List<ClientChatMessage>>,
    repository: ClientCasesRepository,
    roomId: String,
    pendingImageOutboxState: MutableState<Map<String, PreparedMatrixChatImage>>,
    errorState: MutableState<String?>,
    message: ClientChatMessage,
) {
    // Only rows whose outbox entry is failed are retried; for any other row this returns without a
    // change.
    val outbox = message.outbox?.takeIf { it.delivery == MatrixMessageDelivery.Failed } ?: return
    val transactionId = outbox.transactionId
    replaceChatMessage(messagesState, transactionId) { it.copy(outbox = outbox.beginMatrixSendRetry()) }
    setError(errorState, null)
    // An entry here means the row is an image send that has not yet succeeded; otherwise the row
    // is sent again as text.
    val image = pendingImageOutboxState.value[transactionId]
    val body = message.message.body
    val reply = message.message.reply
    deliverChatMessage(scope, messagesState, pendingImageOutboxState, errorState, transactionId) {
        if (image != null) {
            // The row's body goes out as the caption, so an image sent without a caption is
            // retried with its file name as the caption.
            repository.sendImage(roomId, image, body, transactionId)
        } else {
            // The reply fields come from the row's stored reply, so a retried reply keeps its
            // quote.
            repository.send(roomId, body, transactionId, reply?.eventId, reply?.body)
        }
    }
}
