package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState

/**
 * Applies freshly loaded cases: the list shows them, the sync records their room ids so that a room
 * it does not know yet can be spotted, and an open case chat takes the case's new state (a request
 * that became a deal gets its deal title).
 */
internal suspend fun clientDealsFeatureApplyCases(
    repository: ClientCasesRepository,
    casesState: MutableState<List<ClientCasePreview>>,
    activeChatState: MutableState<ClientChatTarget?>,
    rooms: List<ClientCasePreview>,
) {
    // The list state is set before the sync hears of the rooms, and the open chat is refreshed
    // last.
    casesState.value = rooms
    repository.updateCaseRooms(rooms)
    // Only an open case chat is refreshed. A direct chat, or no chat at all, returns here.
    val open = activeChatState.value as? ClientChatTarget.Case ?: return
    // A case missing from the new list leaves the open chat unchanged.
    rooms.firstOrNull { it.roomId == open.roomId }?.let { activeChatState.value = ClientChatTarget.Case(it) }
}

/** Closing a chat returns to the deals list. */
internal fun closeChat(onBack: () -> Unit) = onBack()
