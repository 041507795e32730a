/*
 * Turns a grid index into the content type of the note at that index.
 */
package com.norvitra.rmk.client

internal class ItemContentTypeLookup(
    private val contentType: (OrganizerNote) -> Any,
    private val items: List<OrganizerNote>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
