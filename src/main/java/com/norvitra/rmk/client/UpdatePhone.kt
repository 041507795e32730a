/*
 * Submits the normalized phone number, closes the editor on success or shows the failure message
 * with its fallback, and clears the saving flag after either result.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState

internal suspend fun updatePhone(
    onUpdatePhone: suspend (String) -> Result<ClientProfile>,
    normalized: String,
    phoneEditorOpen: MutableState<Boolean>,
    phoneError: MutableState<String?>,
    phoneSaving: MutableState<Boolean>,
) {
    onUpdatePhone(normalized)
        .onSuccess { phoneEditorOpen.value = false }
        .onFailure { phoneError.value = it.message ?: "Не удалось изменить телефон" }
    phoneSaving.value = false
}
