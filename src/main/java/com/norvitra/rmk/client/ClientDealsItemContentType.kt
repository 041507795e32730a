package com.norvitra.rmk.client

/**
 * Turns a per-item content type into the index-based form the lazy list asks for.
 */
class ClientDealsItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Position must lie within items; equal types share reusable layouts.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
