/*
 * Supplies fixed workspace UI content: two 21 dp icons, a logout button body combining an 18 dp
 * icon with text, and a plain name label. The icons carry no content description, and the
 * RowScope-typed value fits a button's row content slot directly.
 */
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, capture-free composable lambdas.
 */
internal object ComposableSingletonsClientWorkspace {
    internal val noticeBoardIcon: @Composable () -> Unit = @Composable {
        // With a null description the icon is skipped by accessibility services, so any spoken
        // label must come from the composable that hosts it.
        Icon(Icons.AutoMirrored.Filled.Article, null, modifier = Modifier.size(21.dp))
    }
    internal val forumIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Groups, null, modifier = Modifier.size(21.dp))
    }
    internal val logoutButtonContent: @Composable RowScope.() -> Unit = @Composable { _: RowScope ->
        Icon(Icons.AutoMirrored.Filled.Logout, null, modifier = Modifier.size(18.dp))
        Text("Выйти из аккаунта", modifier = Modifier.padding(start = 8.dp))
    }
    internal val nameLabel: @Composable () -> Unit = @Composable {
        Text("Имя")
    }
}
