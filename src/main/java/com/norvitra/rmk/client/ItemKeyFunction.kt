/*
 * Turns a key function of index and message into an index-only lookup over items.
 */
package com.norvitra.rmk.client

internal class ItemKeyFunction(
    private val key: (Int, ClientChatMessage) -> Any,
    private val items: List<ClientChatMessage>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
