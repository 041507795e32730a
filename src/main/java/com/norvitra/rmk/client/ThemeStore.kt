/*
 * Saves a ThemePalette as strings in a KeyValueStore and restores it. save writes all five fields.
 * load rebuilds a palette, falling back field by field to the second preset, then returns a
 * matching preset in place of the loaded palette when one is found.
 */
package com.norvitra.rmk.client

import androidx.compose.ui.graphics.Color

class ThemeStore(private val store: KeyValueStore) {
    fun load(): ThemePalette {
        val default = themePresets[1]
        // With no stored background the default preset is returned as is, even if other keys
        // exist.
        val backgroundValue = store.getString(Keys.background)?.toLongOrNull() ?: return default
        val loaded = ThemePalette(
            name = store.getString(Keys.name) ?: "Своя схема",
            background = Color(backgroundValue.toULong()),
            roomsHeader = store.getString(Keys.header)?.toLongOrNull()?.let { Color(it.toULong()) } ?: default.roomsHeader,
            tapBorder = store.getString(Keys.border)?.toLongOrNull()?.let { Color(it.toULong()) } ?: default.tapBorder,
            darkText = store.getString(Keys.darkText)?.toBooleanStrictOrNull() ?: default.darkText,
        )
        // A match on all colors and the text flag returns that preset whatever name was stored.
        // Failing that, two known names map to presets by name, and any other name stays custom.
        return themePresets.firstOrNull {
            it.background == loaded.background &&
                it.roomsHeader == loaded.roomsHeader &&
                it.tapBorder == loaded.tapBorder &&
                it.darkText == loaded.darkText
        } ?: when (loaded.name) {
            "Тёмная 1" -> themePresets[0]
            "Светлая 4" -> themePresets[1]
            else -> loaded
        }
    }

    fun save(theme: ThemePalette) {
        store.putString(Keys.name, theme.name)
        // Color.value is a ULong. Turning it into a Long keeps its bits, and load reverses this
        // with toULong.
        store.putString(Keys.background, theme.background.value.toLong().toString())
        store.putString(Keys.header, theme.roomsHeader.value.toLong().toString())
        store.putString(Keys.border, theme.tapBorder.value.toLong().toString())
        store.putString(Keys.darkText, theme.darkText.toString())
    }

    private object Keys {
        const val name = "theme.name"
        const val background = "theme.background"
        const val header = "theme.header"
        const val border = "theme.border"
        const val darkText = "theme.dark_text"
    }
}
