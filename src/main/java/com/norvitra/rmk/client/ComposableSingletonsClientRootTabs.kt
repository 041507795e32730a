package com.norvitra.rmk.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * Same pattern: stateless shared composable lambdas, keyed by the number passed to
 * composableLambdaInstance.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsClientRootTabs {
    /**
     * Bold, centered label used as RowScope content; centering only shows if the text gets more
     * width than it needs.
     */
    internal val `lambda$1332186835`: @Composable RowScope.() -> Unit = composableLambdaInstance(1332186835, false, @Composable { _: RowScope ->
        Text("В заметки", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }) as @Composable RowScope.() -> Unit
    internal val `lambda$-773418436`: @Composable RowScope.() -> Unit = composableLambdaInstance(-773418436, false, @Composable { _: RowScope ->
        Text("В задачу на день", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }) as @Composable RowScope.() -> Unit
}
