/*
 * Builds the client's root screen: a content area that stacks tab screens above always-composed
 * CRM content, and a bottom bar with two tabs around a press-and-hold microphone button.
 * ClientRootTabsHost owns the shared state: the measured bar height, the latest recognized
 * transcript, a pending task draft and a counter that tells the notes screen to reload. A mic
 * press clears old results and starts speech capture, and the release hands a trimmed, non-blank
 * transcript to the host. A dialog then lets the user turn that text into a note, which is saved
 * at once, or into a task draft for the organizer screen; either choice switches tabs.
 */
package com.norvitra.rmk.client

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex

/**
 * Hosts the content area and bottom bar and sends recognized speech to the notes or organizer tab.
 * The caller owns the active tab and applies changes through onTabSelected; this function only
 * reports which tab was requested.
 */
@Composable
internal fun ClientRootTabsHost(
    activeTab: ClientRootTab,
    palette: ThemePalette,
    organizerOwnerKey: String,
    onTabSelected: (ClientRootTab) -> Unit,
    crmContent: @Composable BoxScope.() -> Unit,
) {
    val localDensity = LocalDensity.current
    val speechCoordinator = LocalSpeechCoordinator.current
    val platformStore = rememberPlatformStore()
    // Measured height of the bottom bar in dp; it stays 0.dp until the first onSizeChanged
    // callback.
    var tabsHeight by remember { mutableStateOf(0.dp) }
    // Non-null while the result dialog should be shown; it holds a transcript that is already
    // trimmed and never blank.
    var recognizedVoiceText by remember { mutableStateOf<String?>(null) }
    // Text passed to OrganizerScreen as its initial draft, cleared when that screen reports it
    // consumed, or when a new mic press starts.
    var voiceNoteDraft by remember { mutableStateOf<String?>(null) }
    // Bumped after a note is saved successfully so that OrganizerNotesScreen gets a new
    // refreshToken value.
    var notesRefreshToken by remember { mutableIntStateOf(0) }
    // Keyed on tabsHeight, so a new PaddingValues is built only when the measured bar height
    // changes.
    val contentPadding = remember(tabsHeight) {
        PaddingValues(bottom = tabsHeight)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Takes all height left over after the bar. consumeWindowInsets marks the bar's height as
        // already-consumed bottom inset for descendants; for example, a 168 px bar at density 3
        // gives 56.dp.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .consumeWindowInsets(contentPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // CRM content stays composed on every tab so its state survives tab switches. When
            // another tab is active, its semantics are cleared so accessibility services skip the
            // hidden layer.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .then(
                        if (activeTab != ClientRootTab.RmkCrm) {
                            Modifier.clearAndSetSemantics {}
                        } else {
                            Modifier
                        },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                crmContent()
            }
            // Notes and Organizer are drawn over the CRM layer at zIndex 100 and fill the same
            // bounds; at most one of them is composed at a time.
            if (activeTab == ClientRootTab.Notes) {
                // Remembered per onTabSelected so the lambda passed down keeps one identity across
                // recompositions.
                val openCrm = remember(onTabSelected) {
                    { onTabSelected(ClientRootTab.RmkCrm) }
                }
                OrganizerNotesScreen(
                    ownerKey = organizerOwnerKey,
                    palette = palette,
                    refreshToken = notesRefreshToken,
                    onOpenCrm = openCrm,
                    modifier = Modifier
                        .matchParentSize()
                        .zIndex(100f),
                )
            }
            if (activeTab == ClientRootTab.Organizer) {
                // Has no keys because it only writes the remembered state behind voiceNoteDraft,
                // which stays the same object for the host's lifetime.
                val clearNoteDraft = remember {
                    { voiceNoteDraft = null }
                }
                val openCrm = remember(onTabSelected) {
                    { onTabSelected(ClientRootTab.RmkCrm) }
                }
                OrganizerScreen(
                    ownerKey = organizerOwnerKey,
                    palette = palette,
                    initialNoteDraft = voiceNoteDraft,
                    onNoteDraftConsumed = clearNoteDraft,
                    onOpenCrm = openCrm,
                    modifier = Modifier
                        .matchParentSize()
                        .zIndex(100f),
                )
            }
        }
        // A new press throws away any unanswered transcript and unconsumed task draft before
        // recording begins, so an old result cannot appear after the new one.
        val onMicPressStart = remember(
            speechCoordinator,
            palette,
        ) {
            {
                recognizedVoiceText = null
                voiceNoteDraft = null
                speechCoordinator.pressStart(palette.tapBorder, null)
            }
        }
        // Trims the transcript and drops it if blank, so no dialog opens for silence. For example,
        // "  buy milk \n" becomes "buy milk", while "   " leaves recognizedVoiceText unchanged.
        val onMicPressEnd = remember(
            speechCoordinator,
        ) {
            {
                speechCoordinator.pressEnd { transcript ->
                    transcript
                        .trim()
                        .takeIf { text -> text.isNotBlank() }
                        ?.let { text -> recognizedVoiceText = text }
                }
            }
        }
        // Converts the bar's pixel height to dp with the current density. The state is written
        // only when the value differs, which avoids needless state writes on every size callback.
        val onTabsSizeChanged = remember(localDensity) {
            { tabsSize: IntSize ->
                val measuredHeight = with(localDensity) { tabsSize.height.toDp() }
                if (measuredHeight != tabsHeight) {
                    tabsHeight = measuredHeight
                }
            }
        }
        ClientRootTabs(
            activeTab = activeTab,
            background = palette.background,
            accent = palette.roomsHeader,
            secondaryAccent = palette.tapBorder,
            onTabSelected = onTabSelected,
            onMicPressStart = onMicPressStart,
            onMicPressEnd = onMicPressEnd,
            modifier = Modifier.onSizeChanged(onTabsSizeChanged),
        )
        // The dialog is composed only while a transcript is pending; every dialog action sets it
        // back to null, which removes the dialog.
        recognizedVoiceText?.let { text ->
            val dismissVoiceResult = remember {
                { recognizedVoiceText = null }
            }
            // Keys include text, so the lambda always saves the transcript currently on screen and
            // not one from an earlier recording.
            val createNote = remember(
                platformStore,
                organizerOwnerKey,
                text,
                onTabSelected,
            ) {
                {
                    // The refresh counter moves only when appendOrganizerNote returns true. The
                    // dialog still closes and the Notes tab is still requested when saving fails.
                    if (appendOrganizerNote(platformStore, organizerOwnerKey, text)) {
                        notesRefreshToken += 1
                    }
                    recognizedVoiceText = null
                    onTabSelected(ClientRootTab.Notes)
                }
            }
            // Unlike a note, a task is not saved here. The text is parked in voiceNoteDraft for
            // OrganizerScreen to pick up after the tab switch.
            val createTask = remember(
                text,
                onTabSelected,
            ) {
                {
                    voiceNoteDraft = text
                    recognizedVoiceText = null
                    onTabSelected(ClientRootTab.Organizer)
                }
            }
            VoiceRecognitionResultDialog(
                text = text,
                palette = palette,
                onDismiss = dismissVoiceResult,
                onCreateNote = createNote,
                onCreateTask = createTask,
            )
        }
    }
}

/**
 * Lays out the bottom bar: two equal-width tab cells around a fixed-size mic button, with the
 * navigation bar inset applied inside the colored background.
 */
@Composable
private fun ClientRootTabs(
    activeTab: ClientRootTab,
    background: Color,
    accent: Color,
    secondaryAccent: Color,
    onTabSelected: (ClientRootTab) -> Unit,
    onMicPressStart: () -> Unit,
    onMicPressEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Background is set on the outer Box before the inset padding, so the bar's color also fills
    // the area behind the system navigation bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(background),
        contentAlignment = Alignment.TopStart,
    ) {
        // selectableGroup groups the two selectable cells for accessibility; the mic button
        // between them is not selectable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(vertical = 5.dp)
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tab callback is remembered per onTabSelected to give the cells stable lambdas.
            val selectNotes = remember(onTabSelected) {
                { onTabSelected(ClientRootTab.Notes) }
            }
            ClientRootTabCell(
                label = "Заметки",
                selected = activeTab == ClientRootTab.Notes,
                accent = accent,
                onClick = selectNotes,
                modifier = Modifier.weight(1f),
            )
            // Has no weight, so it keeps its padded 54dp size while the two cells split the
            // remaining width equally.
            ClientRootMicButton(
                accent = secondaryAccent,
                background = background,
                onPressStart = onMicPressStart,
                onPressEnd = onMicPressEnd,
            )
            val selectOrganizer = remember(onTabSelected) {
                { onTabSelected(ClientRootTab.Organizer) }
            }
            ClientRootTabCell(
                label = "Органайзер",
                selected = activeTab == ClientRootTab.Organizer,
                accent = accent,
                onClick = selectOrganizer,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws one selectable tab label whose color fades between full accent and 55% alpha over 250 ms
 * when selection changes.
 */
@Composable
private fun ClientRootTabCell(
    label: String,
    selected: Boolean,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val color by animateColorAsState(
        targetValue = if (selected) accent else accent.copy(alpha = 0.55f),
        animationSpec = tween(250),
        label = "clientRootTabColor",
    )
    // The 46dp minimum height keeps a usable touch target, and Role.Tab with the selected flag
    // tells accessibility services which tab is current.
    Box(
        modifier = modifier
            .heightIn(min = 46.dp)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Round mic button that drives recording through raw pointer input instead of a click listener, so
 * both the press and the release are reported.
 */
@Composable
private fun ClientRootMicButton(
    accent: Color,
    background: Color,
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit,
) {
    // The MutableState itself is kept so awaitMicPress can toggle it during the gesture, while the
    // delegated pressed value drives the look.
    val pressedState = remember { mutableStateOf(false) }
    val pressed by pressedState
    // Press-and-hold: recording runs while the finger stays down.
    val micPointerHandler = remember(onPressStart, onPressEnd) {
        // Remembered per pair of callbacks, so a new handler is built only when onPressStart or
        // onPressEnd change identity.
        PointerInputEventHandler {
            awaitEachGesture {
                // onPressEnd runs once for every onPressStart, also when the gesture is consumed
                // or cancelled, so recording never stays open after the finger is gone.
                awaitMicPress(pressedState, onPressStart, onPressEnd)
            }
        }
    }
    // Shadow is not clipped and is applied before pointerInput, so the touch area is the 54dp
    // circle's bounds. The pressed look blends 22% of accent over the background and thickens the
    // border from 2dp to 3dp.
    Surface(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .size(54.dp)
            .shadow(
                elevation = 5.dp,
                shape = CircleShape,
                clip = false,
            )
            .pointerInput(Unit, micPointerHandler),
        shape = CircleShape,
        color = if (pressed) accent.copy(alpha = 0.22f).compositeOver(background) else background,
        border = BorderStroke(
            width = if (pressed) 3.dp else 2.dp,
            color = accent,
        ),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = "Микрофон",
                modifier = Modifier.size(27.dp),
                tint = accent,
            )
        }
    }
}

/**
 * Shows the recognized text and offers three outcomes: dismiss, create a note or create a task.
 * This function does no work of its own and only forwards the caller's callbacks.
 */
@Composable
private fun VoiceRecognitionResultDialog(
    text: String,
    palette: ThemePalette,
    onDismiss: () -> Unit,
    onCreateNote: () -> Unit,
    onCreateTask: () -> Unit,
) {
    val textColor = schemeTextColor(palette)
    val shape = RoundedCornerShape(22.dp)
    // A back press or outside tap calls the same onDismiss as the close button, so each way of
    // leaving discards the transcript in the host.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 12.dp,
                    shape = shape,
                    clip = false,
                ),
            shape = shape,
            color = palette.background,
            border = BorderStroke(2.dp, palette.tapBorder),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Распознанный текст",
                        modifier = Modifier.weight(1f),
                        color = textColor,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Surface(
                        onClick = onDismiss,
                        modifier = Modifier.size(38.dp),
                        shape = CircleShape,
                        color = palette.tapBorder.copy(alpha = 0.14f),
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Закрыть",
                                modifier = Modifier.size(21.dp),
                                tint = textColor,
                            )
                        }
                    }
                }
                // Long transcripts scroll inside a box limited to 120–300dp, which keeps the
                // action buttons on screen; the padding comes after verticalScroll, so it scrolls
                // with the text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp, max = 300.dp)
                        .background(
                            color = palette.tapBorder.copy(alpha = 0.1f),
                            shape = RoundedCornerShape(14.dp),
                        )
                        .verticalScroll(rememberScrollState())
                        .padding(14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = text,
                        color = textColor,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both action buttons use weight 1f, so they share the row width equally and
                    // grow to at least 52dp tall.
                    Button(
                        onClick = onCreateNote,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFFD85A),
                            contentColor = Color(0xFF3D3215),
                        ),
                    ) {
                        Text("Создать заметку")
                    }
                    // Text color on this button comes from contrastingContentColor for
                    // roomsHeader, so it follows the palette, unlike the fixed colors on the note
                    // button.
                    Button(
                        onClick = onCreateTask,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.roomsHeader,
                            contentColor = contrastingContentColor(palette.roomsHeader),
                        ),
                    ) {
                        Text("Создать задачу")
                    }
                }
            }
        }
    }
}
