/*
 * Matches the status and navigation bar icon contrast to darkIcons. The effect is reapplied
 * whenever the view or the flag changes.
 */
package com.norvitra.rmk.client

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun ConfigureSystemBars(darkIcons: Boolean) {
    val view = LocalView.current
    // Skipped in edit mode.
    if (view.isInEditMode) return

    DisposableEffect(view, darkIcons) {
        // The cast gives null when the context is not an Activity, and then nothing changes.
        val window = (view.context as? Activity)?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = darkIcons
            controller.isAppearanceLightNavigationBars = darkIcons
        }
        // Nothing is restored on dispose, so the last appearance stays.
        onDispose {}
    }
}
