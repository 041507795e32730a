/*
 * Shows up to ten digits of the input as "+7 (XXX) XXX-XX-XX" and maps cursor positions between
 * the raw text and the shown text. filter builds the shown string and a table of forward offsets
 * in one pass. The OffsetMapping reads that table going forward and counts digits going back.
 */
package com.norvitra.rmk.client

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

object RussianPhoneVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text.filter { it.isDigit() }.take(10)
        // Transformed offset for each original offset, starting right after the "+7 (" prefix.
        val originalToTransformed = mutableListOf(4)
        val transformed = buildString {
            append("+7 (")
            digits.forEachIndexed { index, digit ->
                append(digit)
                when (index) {
                    2 -> append(") ")
                    5, 7 -> append("-")
                }
                // Stores the length after any separator is added, so the offset after a digit
                // lands past its separator. For example, after the third digit ") " is added, so
                // offset 3 maps to 4 + 3 + 2 = 9.
                originalToTransformed.add(length)
            }
        }

        return TransformedText(
            AnnotatedString(transformed),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int {
                    // Clamping to the digit count keeps offsets past ten digits at the end of the
                    // shown text.
                    return originalToTransformed[offset.coerceIn(0, digits.length)]
                }

                override fun transformedToOriginal(offset: Int): Int {
                    val boundedOffset = offset.coerceIn(0, transformed.length)
                    // A cursor inside the "+7 (" prefix maps to the start of the raw text.
                    if (boundedOffset <= 4) return 0
                    // Counts the digits between the prefix and the cursor. For "+7 (123) 4",
                    // offset 9 gives 3.
                    return transformed
                        .substring(4, boundedOffset)
                        .count(Char::isDigit)
                        .coerceAtMost(digits.length)
                }
            },
        )
    }
}
