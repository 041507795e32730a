/*
 * Retries client access for a known conflict using the name in recoveryName. A session goes to
 * onAuthenticated, and a failure's message goes to alertMessage.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState

suspend fun recoverClientAccess(
    auth: CrmAuth,
    conflict: ClientAccessConflict,
    onAuthenticated: (ClientSession) -> Unit,
    recoveryName: MutableState<String>,
    alertMessage: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    val result = auth.recoverClientAccess(conflict, recoveryName.value)
    result.onSuccess(onAuthenticated)
    result.exceptionOrNull()?.let {
        alertMessage.value = it.message ?: "Не удалось обновить данные представителя"
    }
    // Runs after either outcome, so the loading indicator stops on success or failure.
    loading.value = false
}
