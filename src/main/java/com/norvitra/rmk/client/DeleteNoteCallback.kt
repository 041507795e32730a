/*
 * Binds one note to the delete request as a no-argument callback.
 */
package com.norvitra.rmk.client

internal class DeleteNoteCallback(
    private val onRequestDelete: (OrganizerNote) -> Unit,
    private val note: OrganizerNote,
) : () -> Unit {
    override fun invoke() = onRequestDelete(note)
}
