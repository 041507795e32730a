/*
 * Maps a chat message to its timestamp as a Long selector function.
 */
package com.norvitra.rmk.client

internal object MergeMatrixEventsTimestampSelector : (ClientChatMessage) -> Long {
    override fun invoke(message: ClientChatMessage): Long = message.timestamp
}
