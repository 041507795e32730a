/*
 * Saves the normalized name through the callback, closes the editor on success or stores the error
 * message on failure, and clears the saving flag after either result.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState

internal suspend fun updateFullName(
    onUpdateFullName: suspend (String) -> Result<ClientProfile>,
    normalized: String,
    nameEditorOpen: MutableState<Boolean>,
    nameError: MutableState<String?>,
    nameSaving: MutableState<Boolean>,
) {
    onUpdateFullName(normalized)
        .onSuccess { nameEditorOpen.value = false }
        .onFailure { nameError.value = it.message ?: "Не удалось сохранить имя" }
    nameSaving.value = false
}
