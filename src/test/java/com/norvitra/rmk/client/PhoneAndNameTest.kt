/*
 * Unit tests of the phone and name helpers the access and profile screens use. A phone is
 * normalized to 11 digits starting with 7, whichever prefix was typed. Input is masked as it is
 * typed, and a visual transformation maps the cursor between the raw digits and the masked text.
 * Names have their spaces collapsed and are checked word by word, and initials come from the first
 * two words.
 */
package com.norvitra.rmk.client

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhoneAndNameTest {
    @Test
    fun russianPhonesNormalizeFromEveryPrefix() {
        assertEquals("79123456789", normalizeRussianPhone("+7 (912) 345-67-89"))
        // A leading 8, or no prefix before ten digits, gives the same number as +7.
        assertEquals("79123456789", normalizeRussianPhone("89123456789"))
        assertEquals("79123456789", normalizeRussianPhone("9123456789"))
        // Too few digits, or 12 digits, give null.
        assertNull(normalizeRussianPhone("+7 912 345"))
        assertNull(normalizeRussianPhone("+1 912 345 67 89 0"))
    }

    @Test
    fun phoneInputIsMaskedWhileTyping() {
        // Non-digits are dropped, so input without any digits formats to an empty string.
        assertEquals("", formatRussianPhoneInput("abc"))
        assertEquals("+7 (91", formatRussianPhoneInput("91"))
        assertEquals("+7 (912)", formatRussianPhoneInput("912"))
        // The leading 8 is removed before the ten digits are masked.
        assertEquals("+7 (912) 345-67-89", formatRussianPhoneInput("89123456789"))
        // More digits than the mask holds come back as raw digits for editing.
        assertEquals("91234567890", formatRussianPhoneInput("912345678901"))
        // A leading 7 is dropped, and only the first ten digits after it are kept.
        assertEquals("9123456789", russianPhoneInputDigits("+7 912 345 67 89 55"))
    }

    @Test
    fun visualTransformationMapsCursorBothWays() {
        val transformed = RussianPhoneVisualTransformation.filter(AnnotatedString("9123456789"))
        assertEquals("+7 (912) 345-67-89", transformed.text.text)
        val mapping = transformed.offsetMapping
        // Digit 0 comes after "+7 (", four characters in, and digit 3 comes after "+7 (912) ",
        // which is nine characters.
        assertEquals(4, mapping.originalToTransformed(0))
        assertEquals(9, mapping.originalToTransformed(3))
        // An offset past the end lands at the end of the masked text, 18 characters long, and the
        // mask's own characters map back to the nearest digit.
        assertEquals(18, mapping.originalToTransformed(99))
        assertEquals(0, mapping.transformedToOriginal(2))
        assertEquals(3, mapping.transformedToOriginal(9))
        assertEquals(10, mapping.transformedToOriginal(18))
    }

    @Test
    fun namesAreCollapsedAndCheckedPartByPart() {
        assertEquals("Анна Ли-Смит", normalizeClientNameForUi("  Анна   Ли-Смит "))
        assertEquals("O'Brien Jo", normalizeClientNameForUi("O'Brien Jo"))
        // A single letter is too short, a digit is not allowed, a word may not start with a
        // hyphen, and 121 characters are too long.
        assertNull(normalizeClientNameForUi("А"))
        assertNull(normalizeClientNameForUi("Анна 2"))
        assertNull(normalizeClientNameForUi("Анна -Ли"))
        assertNull(normalizeClientNameForUi("x".repeat(121)))
    }

    @Test
    fun initialsTakeTheFirstTwoWords() {
        // The first letters of the first two words, capitalized, and the third word is ignored.
        assertEquals("ИП", employeeInitials(" иван  петров сидорович"))
        assertEquals("А", employeeInitials("анна"))
        // A blank name falls back to the letter "С".
        assertEquals("С", employeeInitials("   "))
    }
}
