/*
 * Checks ThemeStore over a MemoryStore. An empty store gives themePresets[1], and a preset saved
 * under another name loads back as the preset itself. A custom palette round-trips, and removing
 * its background key falls back to themePresets[1].
 */
package com.norvitra.rmk.client

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test

class ThemeStoreTest {
    @Test
    fun storedSchemesResolveToPresetsOrStayCustom() {
        val store = MemoryStore()
        val themes = ThemeStore(store)
        assertEquals(themePresets[1], themes.load())
        themes.save(themePresets[0].copy(name = "Моя"))
        assertEquals(themePresets[0], themes.load())
        val custom = ThemePalette("Своя", Color(0xFF101010), Color.Red, Color.Green, darkText = false)
        themes.save(custom)
        assertEquals(custom, themes.load())
        store.remove("theme.background")
        assertEquals(themePresets[1], themes.load())
    }
}
