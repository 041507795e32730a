/*
 * Turns epoch-millisecond message timestamps into local days for grouping, Russian day labels and
 * "HH:mm" times. Every step converts through the given TimeZone with kotlinx-datetime, so one
 * message can fall on different days in different zones.
 */
package com.norvitra.shared.messenger

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

/**
 * Month names in the genitive case, indexed by monthNumber - 1, so March (3) gives "марта".
 */
private val MONTHS_GENITIVE = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

private fun localDate(timestamp: Long, timeZone: TimeZone): LocalDate =
    Instant.fromEpochMilliseconds(timestamp).toLocalDateTime(timeZone).date

/** The local day of a message as epoch days; null for a message without a server time. */
fun matrixMessageDayKey(timestamp: Long, timeZone: TimeZone): Long? =
    if (timestamp <= 0L) null else localDate(timestamp, timeZone).toEpochDays().toLong()

/**
 * A timestamp of zero or below on either side yields false, because a null day key never equals a
 * real one.
 */
fun matrixMessagesShareDay(firstTimestamp: Long, secondTimestamp: Long, timeZone: TimeZone): Boolean {
    val first = matrixMessageDayKey(firstTimestamp, timeZone) ?: return false
    return first == matrixMessageDayKey(secondTimestamp, timeZone)
}

/** "Сегодня", "Вчера", "5 марта", or "5 марта 2024" for another year. */
fun formatMatrixMessageDay(timestamp: Long, nowTimestamp: Long, timeZone: TimeZone): String {
    val day = localDate(timestamp, timeZone)
    val today = localDate(nowTimestamp, timeZone)
    return when {
        day == today -> "Сегодня"
        // "Вчера" means the previous calendar day, not the previous 24 hours: 23:50 yesterday and
        // 00:10 today both get their own day labels.
        day == today.minus(DatePeriod(days = 1)) -> "Вчера"
        day.year == today.year -> "${day.dayOfMonth} ${MONTHS_GENITIVE[day.monthNumber - 1]}"
        else -> "${day.dayOfMonth} ${MONTHS_GENITIVE[day.monthNumber - 1]} ${day.year}"
    }
}

/** Local time as "HH:mm". */
fun formatMatrixMessageTime(timestamp: Long, timeZone: TimeZone): String {
    val time = Instant.fromEpochMilliseconds(timestamp).toLocalDateTime(timeZone)
    // Each field is zero-padded, so 9:05 gives "09:05".
    return "%02d:%02d".format(time.hour, time.minute)
}
