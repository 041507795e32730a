/*
 * Draws one direct-room row for a lazy list: from an item index it takes that preview and shows a
 * card wired to report it.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ClientDirectRoomItemContent(
    private val items: List<ClientEmployeeDmPreview>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onDirectClick: (ClientEmployeeDmPreview) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val room = items[index]
        // The lambda captures this row's room, so each click reports its own entry.
        ClientDirectRoomCard(
            room = room,
            palette = palette,
            textColor = textColor,
            onClick = { onDirectClick(room) }
        )
    }
}
