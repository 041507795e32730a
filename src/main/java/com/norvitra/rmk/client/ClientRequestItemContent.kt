/*
 * Draws one request row for a lazy list: from an item index it takes that case preview and shows a
 * request card.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ClientRequestItemContent(
    private val items: List<ClientCasePreview>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onDealClick: (ClientCasePreview) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val request = items[index]
        // A click hands the request to onDealClick, so request rows and deal rows take the same
        // callback shape.
        ClientRequestCard(
            request = request,
            palette = palette,
            textColor = textColor,
            onClick = { onDealClick(request) }
        )
    }
}
