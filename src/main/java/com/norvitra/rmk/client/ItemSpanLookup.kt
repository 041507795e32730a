/*
 * Adapts a per-note span function into the index-based span callback a lazy grid expects, passing
 * the scope through unchanged. An index outside the list throws.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, OrganizerNote) -> GridItemSpan,
    private val items: List<OrganizerNote>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
