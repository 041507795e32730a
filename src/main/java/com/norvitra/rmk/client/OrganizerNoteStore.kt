/*
 * Keeps all notes as one JSON string under a per-owner key, reading them back without blank notes
 * and newest first.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal class OrganizerNoteStore(
    platformStore: KeyValueStore,
    ownerKey: String,
) {
    /**
     * Including ownerKey keeps each owner's notes under a separate key.
     */
    private val key = "organizer.notes.v1.$ownerKey"
    private val store = platformStore
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun load(): List<OrganizerNote> {
        val raw = store.getString(key)?.takeIf { it.isNotBlank() } ?: return emptyList()
        // Malformed JSON gives an empty list instead of an exception.
        return runCatching {
            json.decodeFromString(ListSerializer(OrganizerNote.serializer()), raw)
                .filter { it.text.isNotBlank() }
                .sortedByDescending { it.updatedAt }
        }.getOrElse { emptyList() }
    }

    fun save(notes: List<OrganizerNote>) {
        // Replaces the whole stored list, with blank notes and order written as given.
        store.putString(key, json.encodeToString(ListSerializer(OrganizerNote.serializer()), notes))
    }
}
