/*
 * Four canvas modes whose ordinals run Year 0 through Day 3.
 */
package com.norvitra.rmk.client

internal enum class OrganizerCanvasMode {
    Year,
    Period,
    Month,
    Day,
}
