/*
 * Keeps one owner's task list as JSON under a single owner-scoped key, where load decodes and
 * cleans the list and save overwrites it whole.
 */
package com.norvitra.rmk.client

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

internal class OrganizerTaskStore(
  platformStore: KeyValueStore,
  ownerKey: String,
) {
  private val key = "organizer.tasks.v1.$ownerKey"
  private val store = platformStore
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }

  fun load(): List<OrganizerTask> {
    // Stored text that is absent or blank gives an empty list.
    val raw = store.getString(key)?.takeIf(String::isNotBlank) ?: return emptyList()
    // Malformed JSON yields an empty list instead of an exception.
    return runCatching {
      // Tasks with a blank title or an unparsable date are dropped.
      json.decodeFromString<List<OrganizerTask>>(raw).mapNotNull { task ->
        val title = task.title.trim()
        val date = runCatching { LocalDate.parse(task.date) }.getOrNull()
        if (title.isBlank() || date == null) {
          null
        } else {
          // Keeps the trimmed title and the date as reformatted by LocalDate.
          task.copy(title = title, date = date.toString())
        }
      }
    }.getOrDefault(emptyList())
  }

  fun save(tasks: List<OrganizerTask>) {
    store.putString(key, json.encodeToString(tasks))
  }
}
