package com.norvitra.rmk.client

class ClientDealsItemKeyFunction10(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Any?) -> Any {
    /**
     * Position must be a Number within items; each key must be unique.
     */
    override fun invoke(value: Any?): Any = key(items[(value as Number).toInt()])
}
