/*
 * Exposes the shared messenger's helpers to client code: day grouping, date and time formatting,
 * and read counts. Each function passes its arguments unchanged to the matching shared function.
 */
package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixReadReceiptPosition
import kotlinx.datetime.TimeZone

/**
 * The default time zone is read on every call, so results follow the device's current zone unless
 * a zone is passed in.
 */
fun matrixMessageDayKey(
    timestamp: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault()
): Long? = com.norvitra.shared.messenger.matrixMessageDayKey(timestamp, timeZone)

fun matrixMessagesShareDay(
    firstTimestamp: Long,
    secondTimestamp: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault()
): Boolean = com.norvitra.shared.messenger.matrixMessagesShareDay(firstTimestamp, secondTimestamp, timeZone)

fun formatMatrixMessageDay(
    timestamp: Long,
    nowTimestamp: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault()
): String = com.norvitra.shared.messenger.formatMatrixMessageDay(timestamp, nowTimestamp, timeZone)

fun formatMatrixMessageTime(
    timestamp: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault()
): String = com.norvitra.shared.messenger.formatMatrixMessageTime(timestamp, timeZone)

fun clientMatrixReadCounts(
    orderedEventIds: List<String>,
    receiptsByUser: Map<String, MatrixReadReceiptPosition>,
    ownUserId: String
): Map<String, Int> = com.norvitra.shared.messenger.matrixReadCounts(orderedEventIds, receiptsByUser, ownUserId)
