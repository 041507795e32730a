/*
 * Holds a named color scheme: background, rooms header and tap border colors, plus whether text is
 * dark.
 */
package com.norvitra.rmk.client

import androidx.compose.ui.graphics.Color

data class ThemePalette(
    val name: String,
    val background: Color,
    val roomsHeader: Color,
    val tapBorder: Color,
    val darkText: Boolean,
)
