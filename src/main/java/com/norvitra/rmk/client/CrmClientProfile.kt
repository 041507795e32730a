/*
 * Wraps three CRM calls for the signed-in client: reading the profile, renaming it and changing
 * its phone. Each method sends the session token as a bearer header, turns a non-success status
 * into an IllegalStateException, and maps the body to a ClientProfile, with every failure returned
 * inside the Result.
 */
package com.norvitra.rmk.client

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class CrmClientProfile(private val client: HttpClient) {
    // On a failed status the server's error detail is used when present, otherwise a generic message with the status code.
    suspend fun load(session: ClientSession): Result<ClientProfile> = runCatching {
        val response = client.get("https://crm.example/auth/me") { bearerAuth(session.accessToken) }
        // Parsing ApiError is itself caught, so an unreadable or blank detail falls to the
        // status-coded message, e.g. a 503 with no body ends in "(503)".
        if (!response.status.isSuccess()) throw IllegalStateException(response.runCatching { body<ApiError>().detail }.getOrNull().orEmpty().ifBlank { "Ошибка сервера (${response.status.value})" })
        response.body<ClientProfileResponse>().toProfile()
    }
    suspend fun update(session: ClientSession, fullName: String): Result<ClientProfile> = runCatching {
        val response = client.patch("https://crm.example/clients/me/profile") { bearerAuth(session.accessToken); contentType(ContentType.Application.Json); setBody(ClientProfileUpdateRequest(fullName)) }
        if (!response.status.isSuccess()) throw IllegalStateException(response.runCatching { body<ApiError>().detail }.getOrNull().orEmpty().ifBlank { "Ошибка сервера (${response.status.value})" })
        response.body<ClientProfileResponse>().toProfile()
    }
    suspend fun updatePhone(session: ClientSession, phone: String): Result<ClientProfile> = runCatching {
        // When normalizeRussianPhone returns null, the Result fails before any request is sent;
        // otherwise the normalized value is sent.
        val normalized = normalizeRussianPhone(phone) ?: error("Введите номер в формате +7 999 123-45-67")
        val response = client.patch("https://crm.example/clients/me/phone") { bearerAuth(session.accessToken); contentType(ContentType.Application.Json); setBody(ClientPhoneUpdateRequest(normalized)) }
        if (!response.status.isSuccess()) throw IllegalStateException(response.runCatching { body<ApiError>().detail }.getOrNull().orEmpty().ifBlank { "Ошибка сервера (${response.status.value})" })
        response.body<ClientProfileResponse>().toProfile()
    }
    /**
     * Missing name or email become empty strings, roles join into one string such as "ADMIN,
     * USER", and duplicate permissions collapse in the set.
     */
    private fun ClientProfileResponse.toProfile() = ClientProfile(accountId, fullName.orEmpty(), corporateEmail.orEmpty(), phone, roles.joinToString(", ") { it.name }, permissions.toSet(), nameConfirmed)
}
