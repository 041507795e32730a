/*
 * Turns a list of Matrix room events into display messages sorted by timestamp. It first builds
 * one relation snapshot over all events. It then keeps message events that are neither redacted
 * nor edits themselves. materializeMatrixMessage builds each one from that snapshot, taking the
 * latest edited text from effectiveBody and adding the replied-to message, media and grouped
 * reactions.
 */
package com.norvitra.shared.messenger

fun materializeMatrixMessages(
    events: List<MatrixEvent>,
    ownUserId: String,
): List<MatrixMaterializedMessage> {
    val relations = matrixRelationSnapshot(events)
    return events
        .asSequence()
        .filter { it.type == "m.room.message" }
        .filter { event -> event.eventId !in relations.redactedEventIds }
        .filterNot { event -> event.content.relatesTo?.relationType == "m.replace" }
        .mapNotNull { event -> materializeMatrixMessage(relations, ownUserId, event) }
        .sortedBy { it.timestamp }
        .toList()
}

private fun effectiveBody(
    relations: MatrixRelationSnapshot,
    event: MatrixEvent,
): String? {
    val latestEdit = event.eventId?.let { relations.latestEditsByTarget[it] }
    // Only text messages take an edit's new body. Images and files keep their own body, or an
    // empty one if absent. Any other msgtype returns null, which drops the message.
    return when (event.content.msgtype) {
        "m.text" -> latestEdit?.content?.newContent?.body ?: event.content.body
        "m.image", "m.file" -> event.content.body.orEmpty()
        else -> null
    }
}

private fun materializeMatrixMessage(
    relations: MatrixRelationSnapshot,
    ownUserId: String,
    event: MatrixEvent,
): MatrixMaterializedMessage? {
    val rawBody = effectiveBody(relations, event) ?: return null
    val replySourceEventId = event.content.relatesTo?.inReplyTo?.eventId
    // Replies carry a quoted fallback before the first blank line; keep only the reply text.
    val displayBody = if (replySourceEventId != null) rawBody.substringAfter("\n\n", rawBody) else rawBody
    val repliedEvent = replySourceEventId?.let { relations.originalMessagesById[it] }
    val reply = if (replySourceEventId != null) {
        MatrixMaterializedReply(
            eventId = replySourceEventId,
            sender = repliedEvent?.sender.orEmpty(),
            body = repliedEvent?.let { effectiveBody(relations, it) } ?: "Сообщение",
        )
    } else {
        null
    }
    val media = event.content.url?.let { url ->
        when (event.content.msgtype) {
            "m.image" -> MatrixMaterializedMedia(
                kind = MatrixMessageMediaKind.Image,
                mxcUri = url,
                thumbnailMxcUri = event.content.info?.thumbnailUrl,
                fileName = event.content.body.orEmpty(),
                mimeType = event.content.info?.mimetype,
                width = event.content.info?.w,
                height = event.content.info?.h,
                size = event.content.info?.size,
            )

            "m.file" -> MatrixMaterializedMedia(
                kind = MatrixMessageMediaKind.File,
                mxcUri = url,
                fileName = event.content.body.orEmpty().ifBlank { "Документ" },
                mimeType = event.content.info?.mimetype,
                size = event.content.info?.size,
            )

            else -> null
        }
    }
    // Reactions are grouped by key and counted once per sender, so senders A, A and B on one key
    // give a count of 2. ownEventId is the last matching event from the own user.
    val reactions = event.eventId
        ?.let { relations.reactionsByTarget[it].orEmpty() }
        .orEmpty()
        .groupBy { it.key }
        .map { (key, items) ->
            val distinctUsers = items.distinctBy { it.sender }
            MatrixMaterializedReaction(
                key = key,
                count = distinctUsers.size,
                reactedByMe = distinctUsers.any { it.sender == ownUserId },
                ownEventId = items.lastOrNull { it.sender == ownUserId }?.eventId,
            )
        }
        .sortedBy { it.key }
    return MatrixMaterializedMessage(
        key = event.eventId ?: matrixEventIdentity(
            eventId = null,
            type = event.type,
            sender = event.sender,
            timestamp = event.originServerTimestamp,
        ),
        eventId = event.eventId,
        sender = event.sender.orEmpty(),
        body = displayBody,
        timestamp = event.originServerTimestamp ?: 0L,
        mine = event.sender == ownUserId,
        media = media,
        reply = reply,
        reactions = reactions,
        edited = event.eventId in relations.latestEditsByTarget,
    )
}
