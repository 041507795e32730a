/*
 * Authenticates clients against a CRM backend over Ktor and turns successful backend logins into
 * Matrix sessions. Login, registration and access recovery validate and normalize their input,
 * post it to the backend, and hand the returned AuthResponse to matrixSession, which exchanges its
 * Matrix login token at the homeserver and builds a ClientSession with the client profile.
 * Contractor lookup and access resolution stop after the backend call and return its decoded body.
 * Every public method wraps its work in runCatching, so validation errors and HTTP failures reach
 * callers as a failed Result rather than a thrown exception.
 */
package com.norvitra.rmk.client

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

class CrmAuth(private val client: HttpClient) {
    /**
     * The INN is optional here: null is sent as null, but any supplied value must reduce to 10 or
     * 12 digits, so an empty string is rejected rather than treated as absent.
     */
    suspend fun loginClient(phone: String, inn: String? = null): Result<ClientSession> = runCatching {
        val normalizedPhone = normalizeRussianPhone(phone)
            ?: throw IllegalStateException("Введите номер в формате +7 999 123-45-67")
        // Formatting is stripped before the length check, so "77-07-083893" becomes "7707083893"
        // and passes with 10 digits.
        val normalizedInn = inn?.filter(Char::isDigit)
        if (normalizedInn != null && normalizedInn.length != 10 && normalizedInn.length != 12) {
            throw IllegalStateException("ИНН должен содержать 10 или 12 цифр")
        }
        val response = client.post("https://backend.example/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(normalizedPhone, inn = normalizedInn))
        }
        if (!response.status.isSuccess()) {
            // The error body is decoded inside its own runCatching, so a non-JSON or differently
            // shaped body falls back to the generic message carrying the status code, such as 502.
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
            // CrmApiException keeps the numeric status for callers; registration and contractor
            // lookup throw IllegalStateException without it.
            throw CrmApiException(response.status.value, detail?.takeIf(String::isNotBlank) ?: "Ошибка сервера (${response.status.value})")
        }
        val auth = response.body<AuthResponse>()
        matrixSession(auth)
    }

    suspend fun registerClient(fullName: String, phone: String, inn: String, managerCode: String, clientType: String): Result<ClientSession> = runCatching {
        val normalizedName = normalizeClientNameForUi(fullName) ?: throw IllegalStateException("Введите корректное имя")
        val normalizedPhone = normalizeRussianPhone(phone)
            ?: throw IllegalStateException("Введите номер в формате +7 999 123-45-67")
        val normalizedInn = inn.filter(Char::isDigit)
        if (normalizedInn.length != 10 && normalizedInn.length != 12) {
            throw IllegalStateException("ИНН должен содержать 10 или 12 цифр")
        }
        // An empty code after trimming is allowed and is sent as null; any other value must be
        // exactly three characters long.
        val normalizedManagerCode = managerCode.trim()
        if (normalizedManagerCode.isNotEmpty() && normalizedManagerCode.length != 3) {
            throw IllegalStateException("Код менеджера должен содержать три цифры")
        }
        // The client type is passed through unchanged; only a blank value is refused.
        if (clientType.isBlank()) throw IllegalStateException("Выберите тип клиента")
        val response = client.post("https://backend.example/auth/client/register") {
            contentType(ContentType.Application.Json)
            setBody(
                ClientRegisterRequest(
                    phone = normalizedPhone,
                    fullName = normalizedName,
                    inn = normalizedInn,
                    managerCode = normalizedManagerCode.takeIf(String::isNotEmpty),
                    clientType = clientType,
                ),
            )
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
            throw IllegalStateException(detail?.takeIf(String::isNotBlank) ?: "Ошибка сервера (${response.status.value})")
        }
        val auth = response.body<AuthResponse>()
        matrixSession(auth)
    }

    suspend fun lookupContractor(inn: String): Result<ClientContractorLookup> = runCatching {
        val normalizedInn = inn.filter(Char::isDigit)
        if (normalizedInn.length != 10 && normalizedInn.length != 12) {
            throw IllegalStateException("ИНН должен содержать 10 или 12 цифр")
        }
        // Only digits reach the path after filtering, so encoding leaves a valid 10 or 12 digit
        // INN unchanged.
        val response = client.get("https://backend.example/auth/client/contractor-lookup/${normalizedInn.encodeURLPathPart()}")
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
            throw IllegalStateException(detail?.takeIf(String::isNotBlank) ?: "Ошибка сервера (${response.status.value})")
        }
        response.body<ClientContractorLookup>()
    }

    /**
     * Unlike login, both phone and INN are required, and the result is returned as decoded without
     * opening a Matrix session.
     */
    suspend fun resolveClientAccess(phone: String, inn: String): Result<ClientAccessResolution> = runCatching {
        val normalizedPhone = normalizeRussianPhone(phone)
            ?: throw IllegalStateException("Введите полный номер телефона")
        val normalizedInn = inn.filter(Char::isDigit)
        if (normalizedInn.length != 10 && normalizedInn.length != 12) {
            throw IllegalStateException("ИНН должен содержать 10 или 12 цифр")
        }
        val response = client.post("https://backend.example/auth/client/access-resolution") {
            contentType(ContentType.Application.Json)
            setBody(ClientAccessResolutionRequest(normalizedPhone, normalizedInn))
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
            throw CrmApiException(response.status.value, detail?.takeIf(String::isNotBlank) ?: "Ошибка сервера (${response.status.value})")
        }
        response.body<ClientAccessResolution>()
    }

    suspend fun recoverClientAccess(conflict: ClientAccessConflict, fullName: String): Result<ClientSession> = runCatching {
        // Only the conflict's recoveryToken and the normalized representative name are sent; a
        // successful response goes through the same Matrix exchange as login and registration.
        val normalizedName = normalizeClientNameForUi(fullName) ?: throw IllegalStateException("Введите корректное имя представителя")
        val response = client.post("https://backend.example/auth/client/access-recovery") {
            contentType(ContentType.Application.Json)
            setBody(ClientAccessRecoveryRequest(conflict.recoveryToken, normalizedName))
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
            throw CrmApiException(response.status.value, detail?.takeIf(String::isNotBlank) ?: "Ошибка сервера (${response.status.value})")
        }
        matrixSession(response.body<AuthResponse>())
    }

    private suspend fun matrixSession(auth: AuthResponse): ClientSession {
        // Trimming the trailing slash means a homeserver URL ending in '/' still yields a single
        // slash before _matrix.
        val response = client.post("${auth.homeserverUrl.trimEnd('/')}/_matrix/client/v3/login") {
            contentType(ContentType.Application.Json)
            // The token issued by the backend is the only credential sent to the homeserver; no
            // password is involved.
            setBody(MatrixLoginPayload(token = auth.matrixLogin.token))
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
            throw IllegalStateException(detail?.takeIf(String::isNotBlank) ?: "Ошибка Matrix (${response.status.value})")
        }
        val matrix = response.body<MatrixSessionResponse>()
        // A missing name or email becomes an empty string, roles are joined by name into one
        // string such as "ADMIN, CLIENT", and permissions are collapsed into a set, dropping
        // duplicates. The session stores the homeserver URL as the backend returned it, without
        // the trimming used for the request.
        return ClientSession(matrix.accessToken, matrix.deviceId, matrix.userId, auth.homeserverUrl, ClientProfile(auth.accountId, auth.fullName.orEmpty(), auth.corporateEmail.orEmpty(), auth.phone, auth.roles.joinToString(", ") { it.name }, auth.permissions.toSet(), auth.nameConfirmed))
    }
}
