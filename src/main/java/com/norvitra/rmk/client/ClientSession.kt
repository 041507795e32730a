/*
 * Holds the signed-in session and helpers for permission checks, person-name validation and
 * initials.
 */
package com.norvitra.rmk.client

data class ClientSession(
    val accessToken: String,
    val deviceId: String,
    val userId: String,
    val homeserverUrl: String,
    val profile: ClientProfile,
)

fun ClientSession.hasPermission(permission: String): Boolean = profile.permissions.contains(permission)

/** Для форм UI: схлопывает пробелы и проверяет каждую часть имени; иначе null. */
fun normalizeClientNameForUi(raw: String): String? {
    /**
     * Trimming, then splitting and re-joining on whitespace runs, collapses spacing, e.g. "  Ann
     * Lee " becomes "Ann Lee".
     */
    val words = raw.trim().split(Regex("\\s+")).joinToString(" ")
    if (words.length !in 2..120) return null
    val parts = words.split(" ")
    if (!parts.all { isValidPersonNamePart(it) }) return null
    return words
}

/**
 * Hyphens and apostrophes may only join letter runs, so "Anne-Marie" passes while "Anne-" fails.
 */
fun isValidPersonNamePart(part: String): Boolean =
    part.isNotEmpty() && part.split('-', '\'').all { chunk ->
        chunk.isNotEmpty() && chunk.all { it.isLetter() }
    }

fun employeeInitials(fullName: String): String {
    val parts = fullName.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    val text = parts.take(2).joinToString("") { word -> word.take(1).uppercase() }
    // Falls back to a fixed letter when the name has no words.
    return text.ifBlank { "\u0421" }
}
