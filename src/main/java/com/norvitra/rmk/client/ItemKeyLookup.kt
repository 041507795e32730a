/*
 * Turns a grid index into the key of the note at that index.
 */
package com.norvitra.rmk.client

internal class ItemKeyLookup(
    private val key: (OrganizerNote) -> Any,
    private val items: List<OrganizerNote>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
