/*
 * Drives outbox entries through send states by returning copies: creation starts in Sending at
 * attempt 1, success stores the event ID and clears the error, failure records an error, and retry
 * moves only a Failed entry back to Sending with attempt raised by one.
 */
package com.norvitra.shared.messenger

fun createMatrixOutboxEntry(transactionId: String, createdAt: Long): MatrixOutboxEntry {
    require(transactionId.isNotBlank()) { "Matrix transaction ID must not be blank" }
    return MatrixOutboxEntry(transactionId, createdAt)
}

fun MatrixOutboxEntry.markMatrixSendSucceeded(eventId: String): MatrixOutboxEntry {
    require(eventId.isNotBlank()) { "Matrix event ID must not be blank" }
    return copy(
        delivery = MatrixMessageDelivery.Sent,
        eventId = eventId,
        error = null,
    )
}

fun MatrixOutboxEntry.markMatrixSendFailed(error: String?): MatrixOutboxEntry = copy(
    delivery = MatrixMessageDelivery.Failed,
    error = error,
)

fun MatrixOutboxEntry.beginMatrixSendRetry(): MatrixOutboxEntry {
    require(delivery == MatrixMessageDelivery.Failed) { "Only a failed Matrix outbox entry can be retried" }
    return copy(
        delivery = MatrixMessageDelivery.Sending,
        attempt = attempt + 1,
        error = null,
    )
}

/**
 * For example, prefix "app", 1000 and 7 give "app-1000-7".
 */
fun matrixTransactionId(prefix: String, epochMilliseconds: Long, sequence: Long): String {
    require(prefix.isNotBlank()) { "Matrix transaction prefix must not be blank" }
    return "$prefix-$epochMilliseconds-$sequence"
}
