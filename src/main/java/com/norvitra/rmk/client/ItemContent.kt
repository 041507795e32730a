/*
 * Renders one chat list row as a column holding an optional day separator and the message bubble,
 * whose resend and long-press callbacks are actions over shared state: messages, outbox, error and
 * the action target.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import kotlinx.coroutines.CoroutineScope

internal class ItemContent(
    private val items: List<ClientChatMessage>,
    private val newestFirst: List<ClientChatMessage>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val readCounts: Map<String, Int>,
    private val repository: ClientCasesRepository,
    private val messages: MutableState<List<ClientChatMessage>>,
    private val scope: CoroutineScope,
    private val pendingImageOutbox: MutableState<Map<String, PreparedMatrixChatImage>>,
    private val roomId: String,
    private val error: MutableState<String?>,
    private val actionTarget: MutableState<ClientChatMessage?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val message = items[index]
        // Reads newestFirst one past this row, assuming it shares order with items; the oldest row
        // gets null.
        val olderMessage = newestFirst.getOrNull(index + 1)
        // One column, so that the reversed chat list keeps the separator above its message.
        Column {
            // A separator appears above the oldest message and wherever the older neighbour is
            // from another day, such as today's message above yesterday's.
            if (olderMessage == null || !matrixMessagesShareDay(message.timestamp, olderMessage.timestamp)) {
                ClientMessageDateSeparator(message.timestamp, palette, textColor)
            }
            // No event id, or no entry in readCounts, means a count of 0.
            val readCount = message.eventId?.let { readCounts[it] } ?: 0
            // Keyed remember rebuilds the action only when a key changes, keeping the same
            // callback across recompositions.
            val resend = remember(messages, scope, pendingImageOutbox, repository, roomId, error, message) {
                RetryMessageAction(message, scope, messages, repository, roomId, pendingImageOutbox, error)
            }
            val selectTarget = remember(actionTarget, message) {
                SetActionTargetAction(message, actionTarget)
            }
            ClientMessageBubble(
                message = message,
                readCount = readCount,
                repository = repository,
                palette = palette,
                textColor = textColor,
                onResend = resend,
                onLongPress = selectTarget
            )
        }
    }
}
