package com.norvitra.rmk.client

/**
 * Zoom levels, declared from widest to narrowest view.
 */
private enum class OrganizerCanvasMode {
    Year,
    Period,
    Month,
    Day,
}
