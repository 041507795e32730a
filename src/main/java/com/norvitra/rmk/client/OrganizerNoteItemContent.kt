/*
 * Renders the note at a grid index as an OrganizerNoteCard, with open and delete callbacks bound
 * to that note.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class OrganizerNoteItemContent(
    private val items: List<OrganizerNote>,
    private val onOpenNote: (OrganizerNote) -> Unit,
    private val onRequestDelete: (OrganizerNote) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val item = items[index]
        OrganizerNoteCard(
            item,
            remember(onOpenNote, item) {
                OpenNoteCallback(onOpenNote, item)
            },
            remember(onRequestDelete, item) {
                DeleteNoteCallback(onRequestDelete, item)
            },
        )
    }
}
