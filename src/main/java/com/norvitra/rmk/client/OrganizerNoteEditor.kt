/*
 * Holds the id, starting text and new-or-existing flag of a note under edit.
 */
package com.norvitra.rmk.client

internal data class OrganizerNoteEditor(
    val noteId: String,
    val initialText: String,
    val isNew: Boolean,
)
