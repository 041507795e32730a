/*
 * Supplies fixed UI pieces for a chat screen: a gap for a lazy list, standalone icons,
 * icon-plus-text button bodies and a caption label. Each value already has the type of a Compose
 * content slot (no receiver, RowScope or LazyItemScope), so it can be passed straight to a
 * matching slot parameter.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each property holds one composable lambda that captures nothing, so a single shared instance can
 * be reused on every recomposition instead of being allocated again.
 */
internal object ComposableSingletonsClientCaseChat {
    /**
     * The LazyItemScope receiver is unused; it only gives the lambda the shape expected by a lazy
     * list item, where it contributes 7 dp of empty height.
     */
    internal val listBottomGap: @Composable LazyItemScope.() -> Unit = @Composable { _: LazyItemScope ->
        Spacer(Modifier.height(7.dp))
    }
    internal val scrollToNewestIcon: @Composable () -> Unit = @Composable {
        // The second argument is the content description that accessibility services read, and the
        // tint comes from the surrounding content color.
        Icon(Icons.Default.KeyboardArrowDown, "К новым сообщениям")
    }
    internal val closeViewerIcon: @Composable () -> Unit = @Composable {
        // The tint is fixed to white instead of following the surrounding content color.
        Icon(Icons.Default.Close, "Закрыть", tint = Color.White)
    }
    internal val galleryButtonContent: @Composable RowScope.() -> Unit = @Composable { _: RowScope ->
        Icon(Icons.Default.PhotoLibrary, null)
        // The 8 dp start padding sets the gap between the icon and the label inside the row.
        Text("Галерея", modifier = Modifier.padding(start = 8.dp))
    }
    internal val cameraButtonContent: @Composable RowScope.() -> Unit = @Composable { _: RowScope ->
        Icon(Icons.Default.CameraAlt, null)
        Text("Камера", modifier = Modifier.padding(start = 8.dp))
    }
    internal val captionLabel: @Composable () -> Unit = @Composable {
        Text("Подпись")
    }
}

