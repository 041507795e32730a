/*
 * Animates the list to item zero, suspending until the animation ends.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
