/*
 * Bundles redacted event ids with per-id maps of original messages, latest edits and reaction
 * lists.
 */
package com.norvitra.shared.messenger

data class MatrixRelationSnapshot(
    val redactedEventIds: Set<String>,
    val originalMessagesById: Map<String, MatrixEvent>,
    val latestEditsByTarget: Map<String, MatrixEvent>,
    val reactionsByTarget: Map<String, List<MatrixReactionEvent>>,
)
