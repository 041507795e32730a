package com.norvitra.rmk.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, capture-free composable lambdas; each key must not collide with the others here.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsClientWorkspace {
    /**
     * Both icons use 21 dp and a null description, so they only make sense beside visible text.
     */
    internal val `lambda$2052292822`: @Composable () -> Unit = composableLambdaInstance(2052292822, false, @Composable {
        Icon(Icons.AutoMirrored.Filled.Article, null, modifier = Modifier.size(21.dp))
    }) as @Composable () -> Unit
    internal val `lambda$-1132959169`: @Composable () -> Unit = composableLambdaInstance(-1132959169, false, @Composable {
        Icon(Icons.Default.Groups, null, modifier = Modifier.size(21.dp))
    }) as @Composable () -> Unit
    /**
     * The icon shrinks to 18 dp so it sits in line with the text beside it, which is padded 8 dp
     * from the icon.
     */
    internal val `lambda$-2005689518`: @Composable RowScope.() -> Unit = @Composable { _: RowScope ->
        Icon(Icons.AutoMirrored.Filled.Logout, null, modifier = Modifier.size(18.dp))
        Text("Выйти из аккаунта", modifier = Modifier.padding(start = 8.dp))
    }
    internal val `lambda$-816293465`: @Composable () -> Unit = composableLambdaInstance(-816293465, false, @Composable {
        Text("Имя")
    }) as @Composable () -> Unit
}
