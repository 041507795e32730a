package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixRoomClient
import com.norvitra.shared.messenger.MatrixSession
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking

/** Sessions on the stub server: clients through CrmAuth, managers as the CRM's employees log in. */
object StubAccounts {
    /**
     * getOrThrow turns a failed stub login into a test failure.
     */
    fun client(phone: String): ClientSession = runBlocking { CrmAuth(createPlatformHttpClient()).loginClient(phone).getOrThrow() }

    /** A manager's own Matrix client, writing through the same API as the app. */
    fun manager(phone: String = "79000000001"): MatrixRoomClient = MatrixRoomClient(managerSession(phone), createPlatformHttpClient())

    /**
     * Two steps: the backend login as an employee returns a homeserver and a Matrix login token.
     * The Matrix login then exchanges that token for an access token.
     */
    fun managerSession(phone: String = "79000000001"): MatrixSession = runBlocking {
        val http = createPlatformHttpClient()
        val auth = http.post("https://backend.example/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(phone, accountType = "employee"))
        }.body<AuthResponse>()
        val matrix = http.post("${auth.homeserverUrl}/_matrix/client/v3/login") {
            contentType(ContentType.Application.Json)
            setBody(MatrixLoginPayload(token = auth.matrixLogin.token))
        }.body<MatrixSessionResponse>()
        MatrixSession(auth.homeserverUrl, matrix.accessToken, matrix.userId)
    }
}

/** The platform store as a plain map, for tests that run outside Android. */
class MemoryStore : KeyValueStore {
    /**
     * Public so tests can delete single keys and leave a stored scheme incomplete.
     */
    val values = mutableMapOf<String, String>()
    override fun getString(key: String): String? = values[key]
    override fun putString(key: String, value: String) { values[key] = value }
    override fun remove(key: String) { values.remove(key) }
}
