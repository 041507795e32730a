/*
 * Reduces free-form phone text to Russian national digits without the country prefix, then either
 * masks them as "+7 (XXX) XXX-XX-XX" while typing or turns exactly ten digits into the 7-prefixed
 * form. All helpers but editableRussianPhoneDigits start from russianPhoneNationalDigits.
 */
package com.norvitra.rmk.client

fun russianPhoneNationalDigits(raw: String): String {
    val trimmed = raw.trim()
    val digits = trimmed.filter { it.isDigit() }
    return when {
        // A leading "+7" drops the 7 at any length; otherwise only an 11-digit number starting
        // with 7 or 8 loses its first digit, so "8 912 345 67 89" gives 9123456789.
        trimmed.startsWith("+7") && digits.startsWith("7") -> digits.drop(1)
        digits.length == 11 && (digits.startsWith("7") || digits.startsWith("8")) -> digits.drop(1)
        else -> digits
    }
}

fun formatRussianPhoneInput(raw: String): String {
    val digits = russianPhoneNationalDigits(raw)
    if (digits.isEmpty()) return ""
    // More than ten national digits cannot fit the mask, so up to 11 raw digits come back
    // unformatted.
    if (digits.length > 10) return editableRussianPhoneDigits(raw)
    return buildString {
        append("+7 (")
        append(digits.take(3))
        // The parenthesis closes only once three digits exist, so "91" gives "+7 (91".
        if (digits.length >= 3) append(')')
        if (digits.length > 3) {
            append(' ')
            append(digits.substring(3, minOf(6, digits.length)))
        }
        if (digits.length > 6) {
            append('-')
            append(digits.substring(6, minOf(8, digits.length)))
        }
        if (digits.length > 8) {
            append('-')
            append(digits.substring(8, minOf(10, digits.length)))
        }
    }
}

fun editableRussianPhoneDigits(raw: String): String =
    raw.filter { it.isDigit() }
        .take(11)

fun russianPhoneInputDigits(raw: String): String =
    russianPhoneNationalDigits(raw)
        .filter { it.isDigit() }
        .take(10)

fun normalizeRussianPhone(raw: String): String? {
    val digits = russianPhoneNationalDigits(raw)
    // Any count other than ten gives null.
    return if (digits.length == 10) "7$digits" else null
}
