package com.norvitra.rmk.client

class ClientDealsItemTypeFunction3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * Position must be a Number within items; equal types share reusable layouts.
     */
    override fun invoke(value: Any?): Any? = contentType(items[(value as Number).toInt()])
}
