package com.norvitra.shared.messenger

/**
 * Applies receipt updates per user; the newest position wins, so a late, older receipt never moves
 * a user's position back.
 */
fun mergeMatrixReadReceiptPositions(
    current: Map<String, MatrixReadReceiptPosition>,
    deltas: Sequence<MatrixReadReceiptDelta>,
): Map<String, MatrixReadReceiptPosition> {
    // The map passed in is copied, so it is left unchanged.
    val merged = current.toMutableMap()
    deltas.forEach { delta ->
        val known = merged[delta.userId]
        // On equal timestamps the later delta in the sequence wins.
        if (known == null || delta.timestamp >= known.timestamp) {
            merged[delta.userId] = MatrixReadReceiptPosition(delta.eventId, delta.timestamp)
        }
    }
    return merged
}

/**
 * How many other users have read each event: a receipt on an event counts for it and every event
 * before it in [orderedEventIds] (oldest first). The own receipt is not counted.
 */
fun matrixReadCounts(
    orderedEventIds: List<String>,
    receiptsByUser: Map<String, MatrixReadReceiptPosition>,
    ownUserId: String,
): Map<String, Int> {
    val positions = orderedEventIds.withIndex().associate { (index, eventId) -> eventId to index }
    val readUpTo = receiptsByUser
        .filterKeys { it != ownUserId }
        .values
        .mapNotNull { positions[it.eventId] }
    // For [a, b, c] with receipts at b and c, the counts are a=2, b=2, c=1. The cost is events ×
    // receipts.
    return orderedEventIds.withIndex().associate { (index, eventId) -> eventId to readUpTo.count { it >= index } }
}
