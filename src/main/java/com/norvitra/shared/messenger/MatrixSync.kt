/*
 * Turns the ephemeral events of a sync batch into per-user read receipt deltas. It passes them,
 * with the current positions, to mergeMatrixReadReceiptPositions, which builds the returned map.
 */
package com.norvitra.shared.messenger

/**
 * Only events typed "m.receipt" count. Each user in an event's read map makes one delta for that
 * event ID, and a missing ts becomes 0L.
 */
fun mergeMatrixSyncReadReceipts(
    current: Map<String, MatrixReadReceiptPosition>,
    events: List<MatrixSyncEphemeralEvent>
): Map<String, MatrixReadReceiptPosition> =
    mergeMatrixReadReceiptPositions(
        current,
        events
            .asSequence()
            .filter { it.type == "m.receipt" }
            .flatMap { event ->
                event.content.asSequence().flatMap { (eventId, receiptTypes) ->
                    receiptTypes.read.asSequence().map { (userId, receipt) ->
                        MatrixReadReceiptDelta(
                            userId = userId,
                            eventId = eventId,
                            timestamp = receipt.ts ?: 0L,
                            threadId = receipt.threadId
                        )
                    }
                }
            }
    )
