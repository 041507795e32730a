package com.norvitra.rmk.client

internal class ItemContentTypeFunction(
    private val items: List<ClientChatMessage>
) : (Int) -> Any? {

    // No content type is used; the lookup only validates the index.
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes throw here just as key lookup would.
        items[index]
        return null
    }
}
