/*
 * Wraps the Matrix client-server room endpoints over a Ktor HttpClient, sending the session's
 * access token as a bearer token on every request. Every URL is built by roomUrl from the
 * session's homeserver base. Text, edit, reaction, image and file sends all go through sendEvent,
 * which PUTs a JSON body under an event type and transaction id and returns the new event id. A
 * failed status in messages, redact or any send throws IllegalStateException via requireSuccess,
 * while markRead returns false instead.
 */
package com.norvitra.shared.messenger

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Keeps no state beyond the session and client, and reads session.accessToken at each request, so
 * a token swapped inside the session takes effect on the next call.
 */
class MatrixRoomClient(
    private val session: MatrixSession,
    private val client: HttpClient
) {
    suspend fun messages(
        roomId: String,
        from: String? = null,
        limit: Int = 50,
        filter: String? = null
    ): MatrixMessagesPage {
        val response: HttpResponse = client.get(roomUrl(roomId, "messages")) {
            bearerAuth(session.accessToken)
            // Setting "dir" to "b" pages backwards in time; with no "from" token the page starts
            // at the room's latest events.
            parameter("dir", "b")
            parameter("limit", limit)
            filter?.let { parameter("filter", it) }
            from?.let { parameter("from", it) }
        }
        requireSuccess(response.status.value, response.status.isSuccess(), "Не удалось загрузить сообщения")
        // requireSuccess throws first, so an error payload is never parsed as a
        // MatrixMessagesPage.
        return response.body()
    }

    suspend fun sendText(
        roomId: String,
        body: String,
        transactionId: String,
        replyToEventId: String? = null,
        replyFallback: String? = null
    ): String {
        // Quoting only happens when both the reply target and the fallback are given; a reply
        // without a fallback sends the body unchanged but still carries the in-reply-to relation.
        val text = replyBody(body, replyToEventId, replyFallback)
        return sendEvent(
            roomId = roomId,
            eventType = "m.room.message",
            transactionId = transactionId,
            request = MatrixTextMessageRequest(
                body = text,
                relatesTo = replyToEventId?.let { MatrixRelation(inReplyTo = MatrixReplyReference(it)) }
            ),
            failure = "Сообщение не отправлено"
        )
    }

    /**
     * The outer body gets a "* " prefix, so "fixed" becomes "* fixed", while newContent carries
     * the plain text that replaces the original event.
     */
    suspend fun editText(roomId: String, eventId: String, body: String, transactionId: String): String = sendEvent(
        roomId = roomId,
        eventType = "m.room.message",
        transactionId = transactionId,
        request = MatrixTextMessageRequest(
            body = "* $body",
            relatesTo = MatrixRelation(eventId = eventId, relationType = "m.replace"),
            newContent = MatrixEditedContent("m.text", body)
        ),
        failure = "Изменение не сохранено"
    )

    /**
     * An annotation relation ties the key to the target event, so reacting twice with one key
     * yields two separate events unless the server rejects it.
     */
    suspend fun sendReaction(roomId: String, targetEventId: String, key: String, transactionId: String): String = sendEvent(
        roomId, "m.reaction", transactionId,
        MatrixReactionRequest(MatrixRelation(eventId = targetEventId, relationType = "m.annotation", key = key)),
        "Реакция не отправлена"
    )

    suspend fun redact(roomId: String, eventId: String, transactionId: String, reason: String = "") {
        // Both the event id and the transaction id are path-encoded here, because roomUrl appends
        // its suffix without encoding it.
        val response = client.put(roomUrl(roomId, "redact/${eventId.encodeURLPathPart()}/${transactionId.encodeURLPathPart()}")) {
            bearerAuth(session.accessToken); contentType(ContentType.Application.Json); setBody(MatrixRedactionRequest(reason))
        }
        requireSuccess(response.status.value, response.status.isSuccess(), "Сообщение не удалено")
    }

    suspend fun sendImage(
        roomId: String,
        body: String,
        contentUri: String,
        info: MatrixMediaInfo,
        transactionId: String,
        replyToEventId: String? = null
    ): String = sendEvent(
        roomId, "m.room.message", transactionId,
        MatrixImageMessageRequest(
            body = body,
            url = contentUri,
            info = info,
            relatesTo = replyToEventId?.let { MatrixRelation(inReplyTo = MatrixReplyReference(it)) }
        ),
        "Изображение не отправлено"
    )

    suspend fun sendFile(
        roomId: String,
        fileName: String,
        contentUri: String,
        mimeType: String,
        size: Long,
        transactionId: String
    ): String = sendEvent(
        roomId, "m.room.message", transactionId,
        MatrixFileMessageRequest(
            body = fileName,
            url = contentUri,
            info = MatrixMediaInfo(mimetype = mimeType, size = size)
        ),
        "Файл не отправлен"
    )

    // Cancellation propagates; any other failure reports the marker as not set.
    suspend fun markRead(roomId: String, eventId: String): Boolean = try {
        // The same event id is sent as both the fully-read marker and the read receipt, so the two
        // always move together.
        client.post(roomUrl(roomId, "read_markers")) {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(
                MatrixReadMarkersRequest(
                    fullyRead = eventId,
                    read = eventId
                )
            )
        }.status.isSuccess()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }

    private suspend inline fun <reified T> sendEvent(
        roomId: String,
        eventType: String,
        transactionId: String,
        request: T,
        failure: String
    ): String {
        // Under Matrix rules, reusing a transaction id lets the server treat a retried send as the
        // same event instead of creating a duplicate.
        val response = client.put(
            roomUrl(roomId, "send/${eventType.encodeURLPathPart()}/${transactionId.encodeURLPathPart()}")
        ) {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        requireSuccess(response.status.value, response.status.isSuccess(), failure)
        // Only the event id is taken from the reply; it is how callers later edit, react to or
        // redact this event.
        return response.body<MatrixSendResponse>().eventId
    }

    /**
     * A trailing slash on homeserverUrl is trimmed so the join never produces a double slash; only
     * the room id is encoded here.
     */
    private fun roomUrl(roomId: String, suffix: String): String = buildString {
        append(session.homeserverUrl.trimEnd('/'))
        append("/_matrix/client/v3/rooms/")
        append(roomId.encodeURLPathPart())
        append('/')
        append(suffix)
    }

    /**
     * Each fallback line is quoted, so fallback "a\nb" with body "hi" gives "> a\n> b\n\nhi".
     */
    private fun replyBody(body: String, eventId: String?, fallback: String?): String =
        if (eventId != null && fallback != null) fallback.lineSequence().joinToString("\n") { "> $it" } + "\n\n" + body else body

    private fun requireSuccess(status: Int, success: Boolean, fallback: String) {
        // The thrown message joins the caller's text and the status code, for example "Файл не
        // отправлен (403)".
        check(success) { "$fallback ($status)" }
    }
}
