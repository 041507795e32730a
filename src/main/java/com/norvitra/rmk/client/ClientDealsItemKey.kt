package com.norvitra.rmk.client

/**
 * Turns a per-item key into the index-based form the lazy list asks for.
 */
class ClientDealsItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Position must lie within items; each key must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
