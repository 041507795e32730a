/*
 * Binds one note to the open handler as a no-argument callback.
 */
package com.norvitra.rmk.client

internal class OpenNoteCallback(
    private val onOpenNote: (OrganizerNote) -> Unit,
    private val note: OrganizerNote,
) : () -> Unit {
    override fun invoke() = onOpenNote(note)
}
