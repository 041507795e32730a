/*
 * Runs one submit step of client sign-in, reading and writing the caller's Compose state holders.
 * Without the registration flag it logs in by phone, and a 404 switches the flow to registration.
 * With the flag set, the first pass resolves phone and INN into either a contractor lookup or an
 * access conflict. Once a lookup exists, the next pass registers the client. Both progress flags
 * are cleared at the end.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState

suspend fun submitClientAccess(
    auth: CrmAuth,
    onAuthenticated: (ClientSession) -> Unit,
    registrationRequired: MutableState<Boolean>,
    phone: MutableState<String>,
    alertMessage: MutableState<String>,
    lookup: MutableState<ClientContractorLookup?>,
    lookingUp: MutableState<Boolean>,
    inn: MutableState<String>,
    accessConflict: MutableState<ClientAccessConflict?>,
    recoveryName: MutableState<String>,
    conflictNameStep: MutableState<Boolean>,
    fullName: MutableState<String>,
    managerCode: MutableState<String>,
    clientType: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    if (registrationRequired.value) {
        if (lookup.value == null) {
            lookingUp.value = true
            // lookingUp is set only on this resolve path but is reset after every branch.
            val resolution = auth.resolveClientAccess(phone.value, inn.value)
            // An "available" response whose contractor has a different INN leaves lookup null, so
            // the next submit resolves again instead of registering.
            resolution.onSuccess { response ->
                if (response.status == "available") {
                    // Only accept the contractor if it still matches the entered INN
                    response.contractor?.takeIf { it.inn == inn.value }?.let { lookup.value = it }
                } else if (response.status == "conflict") {
                    response.conflict?.let {
                        accessConflict.value = it
                        recoveryName.value = it.clientName
                        // A new conflict restarts at its first step, with the server's client name
                        // prefilled as the recovery name.
                        conflictNameStep.value = false
                    }
                } else {
                    alertMessage.value = "Сервер вернул неизвестный сценарий входа"
                }
            }
            resolution.exceptionOrNull()?.let {
                alertMessage.value = it.message ?: "Не удалось проверить ИНН"
            }
        } else {
            val result = auth.registerClient(
                fullName.value,
                phone.value,
                inn.value,
                managerCode.value,
                clientType.value.orEmpty(),
            )
            result.onSuccess(onAuthenticated)
            result.exceptionOrNull()?.let {
                alertMessage.value = it.message ?: "Не удалось создать аккаунт"
            }
        }
    } else {
        val result = auth.loginClient(phone.value)
        result.onSuccess(onAuthenticated)
        result.exceptionOrNull()?.let { err ->
            // Unknown phone: switch to the registration flow
            if (err is CrmApiException && err.statusCode == 404) {
                registrationRequired.value = true
            } else {
                alertMessage.value = err.message ?: "Не удалось выполнить вход"
            }
        }
    }
    // Reset even on the login path, where lookingUp was never set.
    lookingUp.value = false
    loading.value = false
}
