/*
 * Builds the client's main screen in Compose: a header with notice board and forum tabs and an
 * initials button for the profile drawer, then one list of direct rooms, requests and deals. Cases
 * are loaded once and then reloaded on each case change, always under one Mutex, so writes to the
 * list happen one at a time. Room activity from the repository sets the order within each section.
 * Tapping a card sets the active chat, which covers the list until it is closed. The drawer edits
 * the avatar, name and phone through ProfileField and picks the theme.
 */
package com.norvitra.rmk.client

import android.graphics.Color as AndroidColor
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The CRM layer: direct rooms, requests and deals in one list kept live by the Matrix sync, a new
 * request, the notice board and forum overlays, the profile drawer, and the chat of a tapped room.
 */
@Composable
internal fun ClientWorkspace(
    session: ClientSession,
    repository: ClientCasesRepository,
    palette: ThemePalette,
    onPaletteChange: (ThemePalette) -> Unit,
    onProfileChange: (ClientProfile) -> Unit,
    onLogout: () -> Unit,
) {
    val textColor = schemeTextColor(palette)
    val scope = rememberCoroutineScope()
    val cases = remember { mutableStateOf<List<ClientCasePreview>>(emptyList()) }
    val directRooms = remember { mutableStateOf<List<ClientEmployeeDmPreview>>(emptyList()) }
    val activeChat = remember { mutableStateOf<ClientChatTarget?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Maps a room id to its last activity. It is filled from repository.activities and read only
    // for sorting.
    val activities = remember { mutableStateOf<Map<String, ClientCaseRoomActivity>>(emptyMap()) }
    var overlay by remember { mutableStateOf<ClientTopOverlay?>(null) }
    var drawerOpen by remember { mutableStateOf(false) }
    // A non-null list shows the new-request dialog, and an empty list shows it with a notice. Null
    // hides it.
    var contractors by remember { mutableStateOf<List<ClientContractorBrief>?>(null) }
    // The first load, reloads and new requests change the list one at a time, so an older load never
    // replaces a newer list.
    val casesLock = remember { Mutex() }
    // The first load takes the same lock as the reloads below, so a reload that comes early waits
    // for it.
    LaunchedEffect(repository) { casesLock.withLock { clientDealsSync(repository, repository, cases, activeChat, directRooms, error) } }
    // Each activity update is handed to ActivitiesCollector together with the activities state.
    LaunchedEffect(repository) { repository.activities.collect(ActivitiesCollector(activities)) }
    LaunchedEffect(repository) {
        // Every case change triggers a full reload of the cases. A failed reload is dropped, and
        // the list stays as it was.
        repository.caseChanges.collect {
            casesLock.withLock {
                // clientDealsFeatureApplyCases also gives an open case chat the case's new state.
                runCatching { repository.loadCases() }.onSuccess { clientDealsFeatureApplyCases(repository, cases, activeChat, it) }
            }
        }
    }
    // A room with no activity counts as 0, so it sorts below every room that has some.
    val lastActivity = { roomId: String -> activities.value[roomId]?.lastActivityAt ?: 0L }
    val directs = directRooms.value.sortedByDescending { lastActivity(it.roomId) }
    // Requests sort by the later of last activity and creation time. For example, a request
    // created at 5000 with no messages sorts above one whose last message was at 4000.
    val requests = cases.value.filter { it.deal == null }.sortedByDescending { maxOf(lastActivity(it.roomId), it.createdAt) }
    // Deals sort by activity alone; createdAt plays no part in their order.
    val deals = cases.value.filter { it.deal != null }.sortedByDescending { lastActivity(it.roomId) }
    // Remembered once, so the same lambda reaches every card across recompositions. Setting
    // activeChat opens the chat layer further down.
    val openCase = remember { { case: ClientCasePreview -> activeChat.value = ClientChatTarget.Case(case) } }
    val openDirect = remember { { room: ClientEmployeeDmPreview -> activeChat.value = ClientChatTarget.Direct(room) } }

    Box(Modifier.fillMaxSize().background(palette.background)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.Top) {
                // Each tab only sets the overlay; ClientTopSectionOverlay shows it and clears it
                // through its close callback.
                ClientTopActionTab(
                    title = ClientTopOverlay.NoticeBoard.title,
                    icon = ComposableSingletonsClientWorkspace.noticeBoardIcon,
                    containerColor = palette.roomsHeader,
                    borderColor = palette.tapBorder,
                    contentColor = contrastingContentColor(palette.roomsHeader),
                    onClick = { overlay = ClientTopOverlay.NoticeBoard },
                )
                Spacer(Modifier.width(8.dp))
                ClientTopActionTab(
                    title = ClientTopOverlay.Forum.title,
                    icon = ComposableSingletonsClientWorkspace.forumIcon,
                    containerColor = palette.roomsHeader,
                    borderColor = palette.tapBorder,
                    contentColor = contrastingContentColor(palette.roomsHeader),
                    onClick = { overlay = ClientTopOverlay.Forum },
                )
                Spacer(Modifier.weight(1f))
                // The round initials button opens the profile drawer.
                Surface(
                    onClick = { drawerOpen = true },
                    modifier = Modifier.padding(top = 6.dp).size(40.dp),
                    shape = CircleShape,
                    color = palette.tapBorder,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(employeeInitials(session.profile.fullName), color = contrastingContentColor(palette.tapBorder), fontWeight = FontWeight.Bold)
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Сделки", color = textColor, fontSize = 24.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                // The button appears only with the "cases.create" permission. A tap loads the
                // contractors first, and a successful load opens the dialog by setting
                // contractors.
                if (session.hasPermission("cases.create")) TextButton(onClick = {
                    scope.launch {
                        runCatching { repository.loadContractors() }
                            .onSuccess { contractors = it }
                            .onFailure { error.value = it.message }
                    }
                }) {
                    Icon(Icons.Default.Add, null, tint = palette.tapBorder)
                    Text("Новая заявка", color = palette.tapBorder, fontWeight = FontWeight.Bold)
                }
            }
            // Shows the last error from loading contractors or creating a request.
            error.value?.let { Text(it, color = palette.tapBorder, modifier = Modifier.padding(horizontal = 16.dp)) }
            // Room ids are the keys across all three sections, and LazyColumn needs its keys
            // unique. The deal field puts each case in exactly one of requests or deals.
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Section headers are added only for sections that are not empty.
                if (directs.isNotEmpty()) item { ClientDealsSectionTitle("Личные сообщения", textColor) }
                items(
                    count = directs.size,
                    key = ClientDealsItemKey({ it.roomId }, directs),
                    contentType = ClientDealsItemContentType(ClientDealsNullContentType, directs),
                ) { index -> ClientDirectRoomItemContent(directs, palette, textColor, openDirect)(this, index) }
                if (requests.isNotEmpty()) item { ClientDealsSectionTitle("Заявки", textColor) }
                items(
                    count = requests.size,
                    key = ClientDealsItemKey({ it.roomId }, requests),
                    contentType = ClientDealsItemContentType(ClientDealsNullContentType, requests),
                ) { index -> ClientRequestItemContent(requests, palette, textColor, openCase)(this, index) }
                if (deals.isNotEmpty()) item { ClientDealsSectionTitle("Сделки в работе", textColor) }
                items(
                    count = deals.size,
                    key = ClientDealsItemKey({ it.roomId }, deals),
                    contentType = ClientDealsItemContentType(ClientDealsNullContentType, deals),
                ) { index -> ClientDealItemContent(deals, palette, textColor, openCase)(this, index) }
            }
        }
        // While a chat target is set, the chat covers the list at zIndex 10 with an opaque
        // background. Back or the chat's own close clears the target.
        activeChat.value?.let { target ->
            val close = remember { CloseChatAction { activeChat.value = null } }
            PlatformBackHandler(enabled = true, onBack = close)
            Box(Modifier.fillMaxSize().zIndex(10f).background(palette.background)) {
                ClientCaseChat(target, session, repository, palette, close)
            }
        }
        // Back closes an open overlay; the handler is enabled only while an overlay is set.
        PlatformBackHandler(enabled = overlay != null) { overlay = null }
        ClientTopSectionOverlay(overlay, palette) { overlay = null }
        PlatformBackHandler(enabled = drawerOpen) { drawerOpen = false }
        // The drawer slides in from the right edge and out the same way. At zIndex 30 it stays
        // above an open chat.
        AnimatedVisibility(
            visible = drawerOpen,
            modifier = Modifier.zIndex(30f),
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it },
        ) {
            ClientProfileDrawer(session, repository, palette, onPaletteChange, onProfileChange, onLogout) { drawerOpen = false }
        }
    }
    // The dialog sits outside the Box and shows while contractors is non-null.
    contractors?.let { list ->
        AlertDialog(
            onDismissRequest = { contractors = null },
            title = { Text("Заявка от компании") },
            text = {
                Column {
                    if (list.isEmpty()) Text("Нет привязанных компаний")
                    // Each contractor is one choice. Picking it closes the dialog before the
                    // request starts, then opens a request for its inn.
                    list.forEach { contractor ->
                        TextButton(onClick = {
                            contractors = null
                            scope.launch {
                                // Creation takes the case lock, so a reload cannot overwrite the
                                // list while the new case is being added.
                                casesLock.withLock {
                                    // The created case goes first, and any entry with the same
                                    // room id is dropped, so the list never holds it twice. For
                                    // example, [A, B] with a created B' in B's room becomes [B',
                                    // A].
                                    runCatching { repository.openRequest(contractor.inn) }
                                        .onSuccess { created -> cases.value = listOf(created) + cases.value.filter { it.roomId != created.roomId } }
                                        .onFailure { error.value = it.message }
                                }
                            }
                        }) { Text("${contractor.legalName} · ИНН ${contractor.inn}") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { contractors = null }) { Text("Отмена") } },
        )
    }
}

@Composable
private fun ClientDealsSectionTitle(title: String, textColor: Color) {
    Text(title, color = textColor.copy(alpha = 0.7f), fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
}

@Composable
private fun ClientDealsCardFrame(palette: ThemePalette, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Every card shares this frame: the header colour at 12% alpha as its fill and at 40% as its 1
    // dp border, with the whole card clickable.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = palette.roomsHeader.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, palette.roomsHeader.copy(alpha = 0.4f)),
    ) {
        Box(Modifier.padding(12.dp)) { content() }
    }
}

@Composable
internal fun ClientDirectRoomCard(room: ClientEmployeeDmPreview, palette: ThemePalette, textColor: Color, onClick: () -> Unit) {
    ClientDealsCardFrame(palette, onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(palette.roomsHeader), contentAlignment = Alignment.Center) {
                Text(employeeInitials(room.fullName), color = contrastingContentColor(palette.roomsHeader), fontWeight = FontWeight.Bold)
            }
            Column(Modifier.padding(start = 12.dp)) {
                Text(room.fullName, color = textColor, fontWeight = FontWeight.Bold)
                // The department line shows only when the room has a department.
                room.department?.let { Text(it.name, color = textColor.copy(alpha = 0.65f), fontSize = 13.sp) }
            }
        }
    }
}

@Composable
internal fun ClientRequestCard(request: ClientCasePreview, palette: ThemePalette, textColor: Color, onClick: () -> Unit) {
    ClientDealsCardFrame(palette, onClick) {
        Column {
            Text(ClientChatTarget.Case(request).title, color = textColor, fontWeight = FontWeight.Bold)
            Text(request.contractorName, color = textColor.copy(alpha = 0.65f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
internal fun ClientDealCard(deal: ClientCasePreview, palette: ThemePalette, textColor: Color, onClick: () -> Unit) {
    // A case without deal data is drawn as a request card instead.
    val info = deal.deal ?: return ClientRequestCard(deal, palette, textColor, onClick)
    // parseColor throws on a colour string it cannot read, and runCatching turns that into the
    // header colour.
    val stageColor = runCatching { Color(AndroidColor.parseColor(info.stageColor)) }.getOrDefault(palette.roomsHeader)
    ClientDealsCardFrame(palette, onClick) {
        Column {
            Text(info.name, color = textColor, fontWeight = FontWeight.Bold)
            Text(deal.contractorName, color = textColor.copy(alpha = 0.65f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The stage title is drawn as a pill filled with the stage colour, with text in a
            // contrasting colour.
            Text(
                info.stageTitle,
                modifier = Modifier.padding(top = 6.dp).background(stageColor, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
                color = contrastingContentColor(stageColor),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun ClientProfileDrawer(
    session: ClientSession,
    repository: ClientCasesRepository,
    palette: ThemePalette,
    onPaletteChange: (ThemePalette) -> Unit,
    onProfileChange: (ClientProfile) -> Unit,
    onLogout: () -> Unit,
    onClose: () -> Unit,
) {
    val textColor = schemeTextColor(palette)
    val scope = rememberCoroutineScope()
    // The profile API gets its own HTTP client, created once for the life of this drawer.
    val profileApi = remember { CrmClientProfile(createPlatformHttpClient()) }
    // The horizontal drag offset is shared with SettingsDrawerDragHandler, which is also given
    // onClose.
    val dragX = remember { mutableFloatStateOf(0f) }
    var avatarUrl by remember { mutableStateOf<String?>(null) }
    val avatarError = remember { mutableStateOf<String?>(null) }
    val avatarUploading = remember { mutableStateOf(false) }
    val nameEditorOpen = remember { mutableStateOf(false) }
    val nameError = remember { mutableStateOf<String?>(null) }
    val nameSaving = remember { mutableStateOf(false) }
    val phoneEditorOpen = remember { mutableStateOf(false) }
    val phoneError = remember { mutableStateOf<String?>(null) }
    val phoneSaving = remember { mutableStateOf(false) }
    // A failed avatar lookup leaves the URL null.
    LaunchedEffect(repository) { avatarUrl = runCatching { repository.ownAvatarUrl() }.getOrNull() }
    // After a pick, the old error is cleared and the upload notice is shown before the upload
    // coroutine starts. updateAvatar gets a setter for the new URL plus the error and progress
    // states.
    val pickAvatar = rememberGalleryPicker { picked ->
        avatarError.value = null
        avatarUploading.value = true
        scope.launch { updateAvatar({ avatarUrl = it }, repository, picked, avatarError, avatarUploading) }
    }
    // The dimmed backdrop fills the screen and closes the drawer on tap, with the 300 dp panel
    // aligned to the right edge.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable(onClick = onClose), contentAlignment = Alignment.CenterEnd) {
        Column(
            Modifier.fillMaxHeight().width(300.dp).background(palette.background).clickable(enabled = false) {}
                .pointerInput(Unit, SettingsDrawerDragHandler(dragX, onClose))
                .statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                Modifier.size(88.dp).clip(CircleShape).background(palette.roomsHeader).clickable(onClick = pickAvatar),
                contentAlignment = Alignment.Center,
            ) {
                // The initials are drawn first and the avatar image after them, so a loaded image
                // covers the initials.
                Text(employeeInitials(session.profile.fullName), color = contrastingContentColor(palette.roomsHeader), fontSize = 28.sp)
                MatrixMediaImage(repository, avatarUrl, "Аватар", Modifier.fillMaxSize())
            }
            if (avatarUploading.value) Text("Загружаю аватар...", color = textColor, fontSize = 12.sp)
            avatarError.value?.let { Text(it, color = palette.tapBorder, fontSize = 12.sp) }
            // normalizeClientNameForUi must accept the input, and a null result refuses it with a
            // message before any request. Otherwise the update runs in the background, and a
            // successful profile is passed to onProfileChange.
            ProfileField(
                value = session.profile.fullName,
                editorOpen = nameEditorOpen,
                error = nameError,
                saving = nameSaving,
                label = ComposableSingletonsClientWorkspace.nameLabel,
                palette = palette,
                transformation = VisualTransformation.None,
                filter = { it },
            ) { text ->
                val normalized = normalizeClientNameForUi(text) ?: return@ProfileField "Введите корректное имя"
                scope.launch {
                    updateFullName({ profileApi.update(session, it).onSuccess(onProfileChange) }, normalized, nameEditorOpen, nameError, nameSaving)
                }
                // Returning null tells ProfileField that saving has started.
                null
            }
            // The phone is kept as the digits russianPhoneInputDigits returns and shown through
            // RussianPhoneVisualTransformation. normalizeRussianPhone must accept the input before
            // any request is sent.
            ProfileField(
                value = russianPhoneInputDigits(session.profile.phone),
                editorOpen = phoneEditorOpen,
                error = phoneError,
                saving = phoneSaving,
                label = { Text("Телефон") },
                palette = palette,
                transformation = RussianPhoneVisualTransformation,
                filter = ::russianPhoneInputDigits,
            ) { text ->
                val normalized = normalizeRussianPhone(text) ?: return@ProfileField "Введите номер в формате +7 999 123-45-67"
                scope.launch {
                    updatePhone({ profileApi.updatePhone(session, it).onSuccess(onProfileChange) }, normalized, phoneEditorOpen, phoneError, phoneSaving)
                }
                null
            }
            Text("Тема", color = textColor, fontWeight = FontWeight.Bold)
            // There is one button per theme preset. The preset equal to the current palette gets a
            // 3 dp border instead of 1 dp.
            themePresets.forEach { preset ->
                OutlinedButton(
                    onClick = { onPaletteChange(preset) },
                    border = BorderStroke(if (preset == palette) 3.dp else 1.dp, preset.tapBorder),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = preset.background, contentColor = schemeTextColor(preset)),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(preset.name) }
            }
            Button(
                onClick = onLogout,
                colors = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = contrastingContentColor(palette.tapBorder)),
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsClientWorkspace.logoutButtonContent,
            )
        }
    }
}

/**
 * A profile value with its editor: [onSave] returns a message when the input is refused before
 * any request, or null once it has started saving.
 */
@Composable
private fun ProfileField(
    value: String,
    editorOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    label: @Composable () -> Unit,
    palette: ThemePalette,
    transformation: VisualTransformation,
    filter: (String) -> String,
    onSave: (String) -> String?,
) {
    val textColor = schemeTextColor(palette)
    // Because it is keyed on editorOpen, each opening or closing starts a fresh draft from value,
    // so unsaved typing is dropped.
    var draft by remember(editorOpen.value) { mutableStateOf(value) }
    // Closed, the field shows the value through the same visual transformation the editor uses.
    // Its button clears the error and opens the editor.
    if (!editorOpen.value) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(transformation.filter(AnnotatedString(value)).text.text, color = textColor, modifier = Modifier.weight(1f))
            TextButton(onClick = {
                error.value = null
                editorOpen.value = true
            }) { Text("Изменить", color = palette.roomsHeader) }
        }
        return
    }
    OutlinedTextField(
        value = draft,
        onValueChange = { draft = filter(it) },
        label = label,
        visualTransformation = transformation,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    error.value?.let { Text(it, color = palette.tapBorder, fontSize = 12.sp) }
    Row {
        // The button is disabled while saving, and saving becomes true only when onSave accepts
        // the input. The drawer passes these same states to updateFullName and updatePhone.
        TextButton(enabled = !saving.value, onClick = {
            error.value = null
            val refused = onSave(draft)
            if (refused != null) error.value = refused else saving.value = true
        }) { Text("Сохранить", color = palette.roomsHeader) }
        // Cancel only closes the editor; the key on the draft resets it at the next opening.
        TextButton(onClick = { editorOpen.value = false }) { Text("Отмена") }
    }
}
