/*
 * Builds the root screen. It loads the saved palette from the platform store and wraps everything
 * after it in the speech gate. It keeps the signed-in session in local state: a null session shows
 * the access screen, whose callback stores the new session. A non-null session builds a repository
 * and hosts the workspace inside the tab host. A palette change is saved through the theme store
 * before the in-memory palette is replaced, and logout sets the session back to null, which shows
 * the access screen again.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * The app: the saved theme, the first-launch speech gate, then the access screen until a session
 * exists, and the three tabs with the CRM layer once it does.
 */
@Composable
fun App() {
    val store = rememberPlatformStore()
    val themeStore = remember(store) { ThemeStore(store) }
    // Read from the store once per theme store; after that the palette changes only through
    // onPaletteChange below.
    var palette by remember(themeStore) { mutableStateOf(themeStore.load()) }
    ConfigureSystemBars(palette.darkText)
    SpeechApplicationGate(palette) {
        var session by remember { mutableStateOf<ClientSession?>(null) }
        val current = session
        if (current == null) {
            ClientAccessScreen(palette = palette, onAuthenticated = { session = it })
        } else {
            // Keyed by access token, so a new login builds a new repository. A profile edit copies
            // the session but keeps the token, so it reuses the current repository.
            val repository = remember(current.accessToken) { ClientCasesRepository(current, store) }
            DisposableEffect(repository) { ClientAppDisposableEffect(repository) }
            // Also keyed by token, so each new session opens on the RmkCrm tab.
            var activeTab by remember(current.accessToken) { mutableStateOf(ClientRootTab.RmkCrm) }
            ClientRootTabsHost(
                activeTab = activeTab,
                palette = palette,
                organizerOwnerKey = current.profile.accountId,
                onTabSelected = { activeTab = it },
            ) {
                ClientWorkspace(
                    session = current,
                    repository = repository,
                    palette = palette,
                    onPaletteChange = {
                        themeStore.save(it)
                        palette = it
                    },
                    onProfileChange = { session = current.copy(profile = it) },
                    onLogout = { session = null },
                )
            }
        }
    }
}
