/*
 * Wraps one client session to fetch case, direct-message and contractor lists over authenticated
 * REST, and to read and write Matrix room content. The REST calls share a single HttpClient, send
 * the session token as a bearer header and throw IllegalStateException on any non-success status.
 * Room reads and writes go through MatrixRoomClient, while live activity, timeline, receipt and
 * case-change flows come from ClientCaseMatrixSync, which startSync must seed with room IDs. Text
 * and image sends record local activity only after they succeed, and close shuts down sync before
 * the shared HTTP client.
 */
package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixMediaInfo
import com.norvitra.shared.messenger.MatrixMessagesPage
import com.norvitra.shared.messenger.MatrixReadReceiptPosition
import com.norvitra.shared.messenger.MatrixRoomClient
import com.norvitra.shared.messenger.MatrixSession
import com.norvitra.shared.messenger.MatrixThumbnailInfo
import com.norvitra.shared.messenger.MatrixTimelineUpdate
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import com.norvitra.shared.messenger.ProcessedMatrixImage

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Сделки, личные сообщения и Matrix-комнаты клиента. */
class ClientCasesRepository(
    private val session: ClientSession,
    platformStore: KeyValueStore? = null,
    private val client: HttpClient = createPlatformHttpClient()
) : ClientMediaRepository {
    /**
     * Avatar and media byte operations share this session and HTTP client with the REST calls.
     */
    private val media = MatrixMediaApi(session, client)
    /**
     * The homeserver URL, token and user ID are read once here, when the repository is
     * constructed.
     */
    private val matrixRooms = MatrixRoomClient(
        MatrixSession(session.homeserverUrl, session.accessToken, session.userId),
        client
    )
    /**
     * The optional key-value store is passed on to the sync unchanged.
     */
    private val matrixSync = ClientCaseMatrixSync(session, client, platformStore)

    /**
     * These flows are the sync's own objects, so collectors see its updates directly.
     */
    val activities: StateFlow<Map<String, ClientCaseRoomActivity>> = matrixSync.activities
    val timelineUpdates: SharedFlow<MatrixTimelineUpdate> = matrixSync.timelineUpdates
    val readReceipts: StateFlow<Map<String, Map<String, MatrixReadReceiptPosition>>> = matrixSync.readReceipts
    val caseChanges: SharedFlow<Unit> = matrixSync.caseChanges

    suspend fun loadCases(): List<ClientCasePreview> {
        val response = client.get("https://api.example/rooms/client-cases/mine") {
            bearerAuth(session.accessToken)
        }
        // Any status outside 2xx throws, with the numeric code in the message; for example, a 401
        // becomes "(401)".
        if (!response.status.isSuccess()) {
            throw IllegalStateException("Не удалось загрузить сделки (${response.status.value})")
        }
        return response.call.body()
    }

    suspend fun loadEmployeeDms(): List<ClientEmployeeDmPreview> {
        val response = client.get("https://api.example/clients/me/dms") {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("Не удалось загрузить личные сообщения (${response.status.value})")
        }
        return response.call.body()
    }

    suspend fun loadContractors(): List<ClientContractorBrief> {
        val response = client.get("https://api.example/clients/me/contractors") {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("Не удалось загрузить компании (${response.status.value})")
        }
        val body = response.call.body<ClientContractorsResponse>()
        // If the contractors list is empty, it falls back to the INN list and passes each INN as
        // both constructor arguments, so ["7701"] yields one brief built from "7701" twice. If
        // both lists are empty, the result is empty.
        return body.contractors.ifEmpty { body.inns.map { ClientContractorBrief(it, it) } }
    }

    suspend fun openRequest(contractorInn: String): ClientCasePreview {
        val response = client.post("https://api.example/rooms/client-cases/requests") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(ClientCaseRequestCreate(contractorInn))
        }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("Не удалось открыть новую заявку (${response.status.value})")
        }
        // The new case's room ID is passed to the sync, so the caller need not restart it.
        return response.call.body<ClientCasePreview>().also { matrixSync.updateCaseRoomIds(setOf(it.roomId)) }
    }

    /**
     * Case and DM room IDs are merged into one set, so a room listed in both is passed only once.
     */
    suspend fun startSync(
        cases: List<ClientCasePreview>,
        directRooms: List<ClientEmployeeDmPreview> = emptyList()
    ) = matrixSync.start(
        (cases.map(ClientCasePreview::roomId) + directRooms.map(ClientEmployeeDmPreview::roomId)).toSet()
    )

    suspend fun updateCaseRooms(cases: List<ClientCasePreview>) {
        // Only case rooms are passed here, and the linked set keeps the list order while dropping
        // repeats.
        matrixSync.updateCaseRoomIds(cases.mapTo(linkedSetOf(), ClientCasePreview::roomId))
    }

    /**
     * Each call fetches at most 50 events, limited to messages, reactions and redactions; from is
     * passed through unchanged as the pagination token.
     */
    suspend fun messages(roomId: String, from: String? = null): MatrixMessagesPage =
        matrixRooms.messages(
            roomId = roomId,
            from = from,
            limit = 50,
            filter = """{"types":["m.room.message","m.reaction","m.room.redaction"]}"""
        )

    /**
     * Activity is recorded with the local clock only after sendText returns, so a failed send
     * throws without recording anything.
     */
    suspend fun send(
        roomId: String,
        body: String,
        transactionId: String,
        replyToEventId: String? = null,
        replyFallback: String? = null
    ): String = matrixRooms
        .sendText(roomId, body, transactionId, replyToEventId, replyFallback)
        .also { matrixSync.recordLocalActivity(roomId, currentEpochMilliseconds()) }

    suspend fun react(roomId: String, eventId: String, key: String, transactionId: String): String =
        matrixRooms.sendReaction(roomId, eventId, key, transactionId)

    suspend fun editText(roomId: String, eventId: String, body: String, transactionId: String): String =
        matrixRooms.editText(roomId, eventId, body, transactionId)

    suspend fun redact(roomId: String, eventId: String, transactionId: String) =
        matrixRooms.redact(roomId, eventId, transactionId, "Удалено отправителем")

    suspend fun sendImage(
        roomId: String,
        image: PreparedMatrixChatImage,
        caption: String?,
        transactionId: String
    ): String {
        // The optional thumbnail is uploaded before the original. A failure in either upload
        // throws before any room event is sent.
        val thumbnailUri = image.thumbnail
            ?.let { thumbnail -> media.upload(thumbnail) }
        val originalUri = media.upload(image.original)
        // The caption is trimmed, and a null or blank caption falls back to the file name; for
        // example, "  " becomes image.original.fileName.
        val body = caption?.trim()?.takeIf(String::isNotBlank) ?: image.original.fileName
        return matrixRooms.sendImage(
            roomId = roomId,
            body = body,
            contentUri = originalUri,
            info = MatrixMediaInfo(
                w = image.original.width,
                h = image.original.height,
                mimetype = image.original.mimeType,
                size = image.original.bytes.size.toLong(),
                thumbnailUrl = thumbnailUri,
                thumbnailInfo = image.thumbnail?.let { thumbnail ->
                    MatrixThumbnailInfo(thumbnail.width, thumbnail.height, thumbnail.mimeType, thumbnail.bytes.size.toLong())
                },
                blurHash = image.blurHash
            ),
            transactionId = transactionId
        ).also { matrixSync.recordLocalActivity(roomId, currentEpochMilliseconds()) }
    }

    suspend fun markRead(roomId: String, eventId: String) = matrixSync.markRead(roomId, eventId)

    /**
     * This is a non-suspending variant for callers outside a coroutine.
     */
    fun markReadInBackground(roomId: String, eventId: String) = matrixSync.markReadInBackground(roomId, eventId)

    override suspend fun ownAvatarUrl(): String? = media.avatarUrl(session.userId)

    override suspend fun setOwnAvatar(image: ProcessedMatrixImage): String = media.setOwnAvatar(image)

    override suspend fun mediaBytes(mxcUri: String): ByteArray = media.bytes(mxcUri)

    /**
     * Sync is closed first because it was built on the same client that is closed next.
     */
    fun close() {
        matrixSync.close()
        client.close()
    }
}
