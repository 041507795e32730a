/*
 * Compose UI for the client's top area: a clickable tab with rounded bottom corners that shows an
 * icon over a one-line title, and a full-screen overlay that appears when a ClientTopOverlay value
 * is given and hides when it becomes null. The overlay draws above siblings that have a lower
 * z-index. It shows a header row with a back button, an icon chosen by overlay kind and the
 * overlay's title, and an empty box fills the height below. Both the back button and an upward
 * swipe only call the caller's onClose, so the caller must pass null to hide the panel.
 */
package com.norvitra.rmk.client

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier comes first in the chain, so its width or weight settings apply before the
 * fixed 52 dp height and the click handler.
 */
@Composable
fun ClientTopActionTab(
    modifier: Modifier = Modifier,
    title: String,
    icon: @Composable () -> Unit,
    containerColor: Color,
    borderColor: Color,
    contentColor: Color,
    onClick: () -> Unit
) {
    // Only the bottom corners are rounded, and the border is drawn in borderColor at 92% alpha.
    Surface(
        modifier = modifier
            .height(52.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(bottomStart = 13.dp, bottomEnd = 13.dp),
        color = containerColor,
        contentColor = contentColor,
        border = BorderStroke(1.dp, borderColor.copy(alpha = 0.92f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            icon()
            // Titles longer than 8 characters drop from 10 sp to 9 sp, so a 9-letter title is
            // drawn at 9 sp. A single line with an ellipsis keeps long titles from growing the
            // fixed-height tab.
            Text(
                title,
                fontSize = if (title.length > 8) 9.sp else 10.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
fun ClientTopSectionOverlay(overlay: ClientTopOverlay?, palette: ThemePalette, onClose: () -> Unit) {
    // Visibility follows whether overlay is null. Enter and exit both use an offset of -h, the
    // panel's full height, over 430 ms with a fade, so the panel moves down from above the screen
    // and leaves the same way.
    AnimatedVisibility(
        visible = overlay != null,
        modifier = Modifier.fillMaxSize().zIndex(20f),
        enter = slideInVertically(animationSpec = tween(430), initialOffsetY = { h -> -h }) + fadeIn(),
        exit = slideOutVertically(animationSpec = tween(430), targetOffsetY = { h -> -h }) + fadeOut()
    ) {
        // This holds the summed drag distance in pixels. It is keyed on overlay, as pointerInput
        // is, so switching to another overlay gives a fresh value and a restarted gesture handler.
        val sectionDrag = remember(overlay) { mutableFloatStateOf(0f) }
        // Upward drags give negative amounts. A drag that totals less than -70 px on release calls
        // onClose: moves of -40 and -35 sum to -75 and close the overlay, while -60 does not.
        // Start, end and cancel all reset the total to 0, and each change is consumed so parents
        // don't also see the drag.
        Surface(
            modifier = Modifier.fillMaxSize()
                .pointerInput(overlay) {
                    // Swiping up far enough closes the overlay.
                    detectVerticalDragGestures(
                        onDragStart = { sectionDrag.floatValue = 0f },
                        onDragEnd = {
                            if (sectionDrag.floatValue < -70f) onClose()
                            sectionDrag.floatValue = 0f
                        },
                        onDragCancel = { sectionDrag.floatValue = 0f },
                        onVerticalDrag = { change, dragAmount ->
                            sectionDrag.floatValue += dragAmount
                            change.consume()
                        }
                    )
                },
            color = palette.background
        ) {
            // Navigation-bar padding here and status-bar padding on the header box keep the
            // content clear of both system bars.
            Column(
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(modifier = Modifier.statusBarsPadding(), contentAlignment = Alignment.TopStart) {
                    Row(
                        modifier = Modifier.fillMaxWidth().height(64.dp)
                            .border(1.dp, palette.roomsHeader.copy(alpha = 0.62f))
                            .padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This button only calls onClose; the panel stays on screen until overlay
                        // turns null.
                        IconButton(onClick = onClose) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Закрыть", tint = schemeTextColor(palette))
                        }
                        // The null branch is required for an exhaustive when over a nullable
                        // value. It is also what renders during the exit animation, because
                        // AnimatedVisibility keeps the content composed after overlay has become
                        // null.
                        Icon(
                            when (overlay) {
                                ClientTopOverlay.NoticeBoard -> Icons.AutoMirrored.Filled.Article
                                ClientTopOverlay.Forum, null -> Icons.Default.Groups
                            },
                            contentDescription = null,
                            modifier = Modifier.size(25.dp),
                            tint = palette.roomsHeader
                        )
                        // For the same reason, the title falls back to an empty string while the
                        // panel slides away.
                        Text(
                            overlay?.title ?: "",
                            modifier = Modifier.padding(start = 10.dp),
                            color = schemeTextColor(palette),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.weight(1f))
                    }
                }
                // Weight 1f makes this box take all the height left under the header, which keeps
                // the header pinned to the top.
                Box(modifier = Modifier.fillMaxWidth().weight(1f))
            }
        }
    }
}
