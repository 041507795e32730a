package com.norvitra.rmk.client

// Default content type for lazy list items: none.
object ClientDealsNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item shares one null content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
