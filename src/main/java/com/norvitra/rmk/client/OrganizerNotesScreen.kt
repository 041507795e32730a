/*
 * Shows an owner's notes as cards in a two-column grid and lets the user create, edit and delete
 * them through dialogs. appendOrganizerNote adds a note outside composition. The screen keeps
 * three pieces of Compose state: the notes list, the open editor and the pending delete target.
 * Every change writes the whole list to OrganizerNoteStore and then reads it back with load, so
 * the display always shows what the store returned. Order in the list is position on screen, and
 * saving a note puts it first.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * The notes of [ownerKey], newest first, in a two-column grid; a tap opens the editor, delete asks
 * first. [refreshToken] changes when a note was added from outside (a voice note).
 */
@Composable
internal fun OrganizerNotesScreen(
    ownerKey: String,
    palette: ThemePalette,
    refreshToken: Int,
    onOpenCrm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val platformStore = rememberPlatformStore()
    // A new store is built only when the platform store or ownerKey changes. Because the notes
    // state below is keyed on this store, switching owners also rereads the notes.
    val store = remember(platformStore, ownerKey) { OrganizerNoteStore(platformStore, ownerKey) }
    // Keyed on store and refreshToken, so a new token value reloads from the store and replaces
    // the list held in memory. Local saves and deletes assign notes from store.load() themselves.
    var notes by remember(store, refreshToken) { mutableStateOf(store.load()) }
    var editor by remember { mutableStateOf<OrganizerNoteEditor?>(null) }
    var deleteTarget by remember { mutableStateOf<OrganizerNote?>(null) }
    val textColor = schemeTextColor(palette)
    // Remembered without keys, so the same callback instance survives recompositions. It writes
    // through the delegated editor state and so never holds an outdated value. An existing note
    // opens with isNew = false and its current text.
    val openNote = remember { { note: OrganizerNote -> editor = OrganizerNoteEditor(note.id, note.text, isNew = false) } }
    val requestDelete = remember { { note: OrganizerNote -> deleteTarget = note } }
    Box(modifier.background(palette.background)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Заметки", color = textColor, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onOpenCrm) { Text("В CRM", color = palette.roomsHeader, fontWeight = FontWeight.Bold) }
            }
            // With no notes only this hint is added. The grid below is still composed, with zero
            // items.
            if (notes.isEmpty()) {
                Text("Заметок пока нет", Modifier.padding(16.dp), color = textColor.copy(alpha = 0.6f))
            }
            // Rebuilt on each composition from the current notes and the two remembered callbacks.
            // Every grid item renders through it by index.
            val cell = OrganizerNoteItemContent(notes, openNote, requestDelete)
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by note id, so a card keeps its identity when saving moves it to
                // the front. Text longer than 140 characters spans both columns: 141 characters
                // gives a span of 2, exactly 140 gives 1. Every item shares one content type.
                items(
                    count = notes.size,
                    key = ItemKeyLookup(OrganizerNote::id, notes),
                    span = ItemSpanLookup({ _, note -> GridItemSpan(if (note.text.length > 140) 2 else 1) }, notes),
                    contentType = ItemContentTypeLookup({ "note" }, notes),
                ) { index -> with(cell) { Content(index) } }
            }
        }
        // Starts an editor for a fresh random id with empty text. Nothing reaches the store unless
        // the dialog is saved with non-blank text.
        FloatingActionButton(
            onClick = { editor = OrganizerNoteEditor(UUID.randomUUID().toString(), "", isNew = true) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = palette.tapBorder,
            contentColor = contrastingContentColor(palette.tapBorder),
        ) { Icon(Icons.Default.Add, "Новая заметка") }
    }
    // Whitespace-only text stores nothing. Otherwise the note is written first with trimmed text
    // and the current time, and any earlier entry with the same id is dropped. Editing c in notes
    // [a, b, c] stores [c', a, b].
    editor?.let { current ->
        OrganizerNoteEditorDialog(current, palette, onDismiss = { editor = null }) { text ->
            if (text.isNotBlank()) {
                val saved = OrganizerNote(current.noteId, text.trim(), currentEpochMilliseconds())
                store.save(listOf(saved) + notes.filter { it.id != current.noteId })
                // Reading back instead of keeping the local list makes the screen show exactly
                // what the store returns.
                notes = store.load()
            }
            // The editor closes on every confirm, so a blank save acts like cancel.
            editor = null
        }
    }
    // Deleting needs this second confirmation. On confirm, the note is filtered out by id, the
    // rest is saved and the list is reread. Dismissing only clears the target.
    deleteTarget?.let { note ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Удалить заметку?") },
            text = { Text(note.text, maxLines = 3, overflow = TextOverflow.Ellipsis) },
            confirmButton = {
                TextButton(onClick = {
                    store.save(notes.filter { it.id != note.id })
                    notes = store.load()
                    deleteTarget = null
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Отмена") } },
        )
    }
}

/**
 * Renders one note in fixed colours that ignore the palette. The header shows updatedAt as a day
 * label computed against the current time plus a time of day, next to a delete icon. Below it, the
 * text is cut to eight lines with an ellipsis.
 */
@Composable
internal fun OrganizerNoteCard(note: OrganizerNote, onOpen: () -> Unit, onRequestDelete: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp).clickable(onClick = onOpen),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFFFFF4C2),
        border = BorderStroke(1.dp, Color(0xFFE5CF74)),
    ) {
        Column(Modifier.padding(start = 12.dp, top = 4.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatMatrixMessageDay(note.updatedAt, currentEpochMilliseconds()) + ", " + formatMatrixMessageTime(note.updatedAt),
                    color = Color(0xFF6B5A1E),
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                )
                // As its own clickable child, the icon takes the tap, so pressing it requests
                // deletion instead of opening the card.
                IconButton(onClick = onRequestDelete) {
                    Icon(Icons.Default.Delete, "Удалить", tint = Color(0xFF6B5A1E))
                }
            }
            Text(note.text, color = Color(0xFF2B2411), maxLines = 8, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 12.dp))
        }
    }
}

@Composable
private fun OrganizerNoteEditorDialog(
    editor: OrganizerNoteEditor,
    palette: ThemePalette,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Keyed on editor, so a different editor value starts again from its initialText. Typing
    // within the same editor keeps the field's contents across recompositions.
    var text by remember(editor) { mutableStateOf(editor.initialText) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (editor.isNew) "Новая заметка" else "Заметка") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                label = { Text("Текст") },
            )
        },
        confirmButton = { TextButton(onClick = { onSave(text) }) { Text("Сохранить", color = palette.roomsHeader) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Adds a note with [text] for [ownerKey]; false when nothing was stored. */
internal fun appendOrganizerNote(platformStore: KeyValueStore, ownerKey: String, text: String): Boolean {
    val trimmed = text.trim()
    // Whitespace-only input returns false before the store is touched.
    if (trimmed.isEmpty()) return false
    val store = OrganizerNoteStore(platformStore, ownerKey)
    // Prepends a note with a random UUID to whatever load returns, keeping newest first. Any
    // exception from load or save becomes false instead of propagating.
    return runCatching {
        store.save(listOf(OrganizerNote(UUID.randomUUID().toString(), trimmed, currentEpochMilliseconds())) + store.load())
    }.isSuccess
}
