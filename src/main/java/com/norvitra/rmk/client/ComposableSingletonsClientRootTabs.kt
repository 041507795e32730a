/*
 * Provides two bold, centred text labels typed as RowScope content, the form a Material button
 * content slot takes, so they can fill such slots without allocating new lambdas.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * Same pattern: stateless shared composable lambdas.
 */
internal object ComposableSingletonsClientRootTabs {
    internal val toNotesLabel: @Composable RowScope.() -> Unit = @Composable { _: RowScope ->
        Text("В заметки", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
    internal val toDayTaskLabel: @Composable RowScope.() -> Unit = @Composable { _: RowScope ->
        Text("В задачу на день", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}
