/*
 * Packages onBack as a no-argument function that hands it to closeChat.
 */
package com.norvitra.rmk.client

internal class CloseChatAction(
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = closeChat(onBack)
}
