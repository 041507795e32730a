/*
 * The top overlays the client can open, each with its display title.
 */
package com.norvitra.rmk.client

enum class ClientTopOverlay(val title: String) {
    NoticeBoard("Доска объявлений"),
    Forum("Форум"),
}
