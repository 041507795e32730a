/*
 * A function that ignores its argument and always returns null.
 */
package com.norvitra.rmk.client

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(arguments: Any?) = null
}
