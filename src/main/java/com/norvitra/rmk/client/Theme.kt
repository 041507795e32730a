package com.norvitra.rmk.client

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** The schemes offered in the profile drawer; ThemeStore falls back to index 1. */
val themePresets: List<ThemePalette> = listOf(
    ThemePalette(
        name = "Тёмная 1",
        background = Color(0xFF15181F),
        roomsHeader = Color(0xFF4F8FE8),
        tapBorder = Color(0xFFFF9142),
        darkText = false,
    ),
    ThemePalette(
        name = "Светлая 4",
        background = Color(0xFFF6F1E7),
        roomsHeader = Color(0xFF2C5F8E),
        tapBorder = Color(0xFFB85A1E),
        darkText = true,
    ),
)

/** Text colour that reads on the palette's background. */
fun schemeTextColor(palette: ThemePalette): Color =
    if (palette.darkText) Color(0xFF1D1D1F) else Color(0xFFF1F1F3)

/** Dark or light content for text and icons drawn on [color]. */
fun contrastingContentColor(color: Color): Color =
    if (color.luminance() > 0.45f) Color(0xFF1D1D1F) else Color.White
