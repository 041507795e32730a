/*
 * Binds a message to the shared action-target state so a no-argument callback passes both to
 * setActionTarget.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState

internal class SetActionTargetAction(
    private val message: ClientChatMessage,
    private val actionTargetState: MutableState<ClientChatMessage?>,
) : () -> Unit {
    override fun invoke() = setActionTarget(actionTargetState, message)
}
