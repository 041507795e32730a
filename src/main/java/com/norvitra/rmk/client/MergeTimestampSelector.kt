/*
 * Returns a chat message's timestamp, as a function object for selector parameters.
 */
package com.norvitra.rmk.client

internal object MergeTimestampSelector : (ClientChatMessage) -> Long {
    override fun invoke(message: ClientChatMessage): Long = message.timestamp
}
