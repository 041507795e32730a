/*
 * Builds a relation view of a Matrix room timeline: which events were redacted, which messages can
 * be edited, the newest valid edit for each message, and reactions grouped by target.
 * mergeMatrixReactionEvents updates a reaction list incrementally from new events. Both functions
 * read reactions through the same annotation parser.
 */
package com.norvitra.shared.messenger

fun matrixRelationSnapshot(events: List<MatrixEvent>): MatrixRelationSnapshot {
    // A redaction may name its target in the top-level redacts field or inside content; either one
    // counts.
    val redactedEventIds = events.asSequence()
        .filter { it.type == "m.room.redaction" }
        .mapNotNull { it.redacts ?: it.content.redacts }
        .toSet()
    // Edits are left out, so an edit can never be the target of another edit. If an event id
    // repeats, the later event overwrites the earlier one.
    val replacementTargets = events.asSequence()
        .filter { it.type == "m.room.message" }
        .filter { it.content.relatesTo?.relationType != "m.replace" }
        .mapNotNull { event -> event.eventId?.let { it to event } }
        .toMap()
    // Only edits made by the original sender count; the newest one per target wins.
    val latestEdits = events.asSequence()
        .filter { it.type == "m.room.message" }
        .filter { it.eventId !in redactedEventIds }
        .filter { it.content.relatesTo?.relationType == "m.replace" }
        .mapNotNull { edit ->
            val relation = edit.content.relatesTo ?: return@mapNotNull null
            val targetId = relation.eventId ?: return@mapNotNull null
            // An edit is dropped if its target is absent from this list.
            val target = replacementTargets[targetId] ?: return@mapNotNull null
            if (edit.sender != target.sender) return@mapNotNull null
            // When grouped below, a missing timestamp ranks oldest, and equal timestamps are
            // settled by the larger event id.
            targetId to edit
        }
        .groupBy({ it.first }, { it.second })
        .mapValues { (_, edits) -> edits.maxWith(compareBy<MatrixEvent> { it.originServerTimestamp ?: Long.MIN_VALUE }.thenBy { it.eventId.orEmpty() }) }
    // Redacted reactions are removed before parsing, and malformed ones are skipped.
    val reactions = events.asSequence()
        .filter { it.type == "m.reaction" && it.eventId !in redactedEventIds }
        .mapNotNull(::matrixReactionEventOrNull)
        .groupBy { it.targetEventId }
    return MatrixRelationSnapshot(redactedEventIds, replacementTargets, latestEdits, reactions)
}

fun mergeMatrixReactionEvents(
    current: List<MatrixReactionEvent>,
    incoming: List<MatrixEvent>,
): List<MatrixReactionEvent> {
    // Keying by event id means a repeated reaction replaces the stored one instead of duplicating
    // it.
    val mutable = current.associateBy { it.eventId }.toMutableMap()
    // Order matters here: a redaction only removes reactions already stored, so a reaction that
    // arrives after its redaction survives.
    incoming.forEach { event ->
        when (event.type) {
            "m.reaction" -> matrixReactionEventOrNull(event)?.let { mutable[it.eventId] = it }
            "m.room.redaction" -> (event.redacts ?: event.content.redacts)?.let { mutable.remove(it) }
        }
    }
    return mutable.values.toList()
}

/**
 * Returns null unless the event is an m.annotation relation with event id, target, key and sender
 * all present.
 */
private fun matrixReactionEventOrNull(event: MatrixEvent): MatrixReactionEvent? {
    val relation = event.content.relatesTo ?: return null
    if (relation.relationType != "m.annotation") return null
    return MatrixReactionEvent(
        eventId = event.eventId ?: return null,
        targetEventId = relation.eventId ?: return null,
        key = relation.key ?: return null,
        sender = event.sender ?: return null,
    )
}
