/*
 * Loads cases and employee DMs once, publishes them to the Compose states, then starts live sync,
 * retrying with growing waits on failure.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clientDealsSync(
    activeRepository: ClientCasesRepository,
    repository: ClientCasesRepository,
    casesState: MutableState<List<ClientCasePreview>>,
    activeChatState: MutableState<ClientChatTarget?>,
    directRoomsState: MutableState<List<ClientEmployeeDmPreview>>,
    errorState: MutableState<String?>
) {
    delay(250)
    var failureDelayMs = 1000L
    // Retry until the first successful load, doubling the wait up to 30 s.
    while (true) {
        runCatching {
            val rooms = activeRepository.loadCases()
            // If this throws, the rooms already loaded are discarded and both are fetched again.
            val dms = activeRepository.loadEmployeeDms()
            rooms to dms
        }.onSuccess { (rooms, dms) ->
            clientDealsFeatureApplyCases(repository, casesState, activeChatState, rooms)
            directRoomsState.value = dms
            activeRepository.startSync(rooms, dms)
            errorState.value = null
            // Returns from the whole function after the first success, so later updates depend on
            // startSync.
            return
        }.onFailure { cause ->
            errorState.value = cause.message ?: "Не удалось обновить сделки"
            delay(failureDelayMs)
            // Waits run 1, 2, 4, 8, 16, then 30 s each.
            failureDelayMs = minOf(failureDelayMs * 2, 30_000L)
        }
    }
}
