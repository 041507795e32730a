/*
 * Closes the repository, if there is one, when the owning Compose effect is disposed.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.DisposableEffectResult

class ClientAppDisposableEffect(
    private val repository: ClientCasesRepository?,
) : DisposableEffectResult {
    override fun dispose() {
        repository?.close()
    }
}
