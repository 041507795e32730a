/*
 * Renders one chat room: a reversed lazy list of messages, a composer with reply, edit and image
 * attachments, and a long-press action dialog. Three effects keyed by room id do the background
 * work. One loads older pages as the list nears its oldest end. One feeds live timeline updates
 * from the repository into the message state. One submits read markers for visible messages from
 * others. Sends, redactions and reactions take transaction ids from the shared sendSequence
 * counter, and failures land in the error line at the top.
 */
package com.norvitra.rmk.client

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixMessageDelivery
import com.norvitra.shared.messenger.MatrixMessageMediaKind
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import java.io.File
import kotlinx.coroutines.launch

/**
 * Quick reactions offered in the action dialog. Tapping one the user already gave, with a known
 * own event id, removes it instead of adding another.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "🙏")

/** The gallery and the camera; each hands the picked image on as its bytes. */
@Composable
private fun rememberAttachmentPicker(onPicked: (PickedImage) -> Unit): AttachmentPickerHandle {
    val context = LocalContext.current
    val openGallery = rememberGalleryPicker(onPicked)
    // The camera writes to this Uri. It is kept in state because the launcher's result only
    // reports whether a picture was taken.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    // The file is read only when the capture reports success; a cancelled capture passes nothing
    // on.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        photoUri?.takeIf { taken }?.let { readPickedImage(context, it) }?.let(onPicked)
    }
    // Keyed on the gallery launcher, so the handle is rebuilt only when that launcher changes.
    // openCamera writes the new Uri into state, where the result callback reads it.
    return remember(openGallery) {
        // Each camera launch creates a new timestamped file under the cache camera folder,
        // creating the folder if needed, and shares it through the app's FileProvider authority.
        AttachmentPickerHandle(
            openGallery = openGallery,
            openCamera = {
                val file = File(context.cacheDir, "camera/photo-${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                photoUri = uri
                camera.launch(uri)
            },
        )
    }
}

/**
 * The chat of a case or direct room: history with older pages, live updates from the sync, read
 * counts and markers, sending with reply, edit, delete, reactions, retry, and images.
 */
@Composable
internal fun ClientCaseChat(
    target: ClientChatTarget,
    session: ClientSession,
    repository: ClientCasesRepository,
    palette: ThemePalette,
    onBack: () -> Unit,
) {
    val roomId = target.roomId
    val textColor = schemeTextColor(palette)
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Every piece of room state here is keyed by roomId, so showing another room in the same
    // composable starts from empty history, drafts and pending images.
    val messages = remember(roomId) { mutableStateOf<List<ClientChatMessage>>(emptyList()) }
    val matrixEvents = remember(roomId) { mutableStateOf<List<MatrixEvent>>(emptyList()) }
    val error = remember(roomId) { mutableStateOf<String?>(null) }
    val paging = remember(roomId) { mutableStateOf(false) }
    val canPage = remember(roomId) { mutableStateOf(true) }
    val nextToken = remember(roomId) { mutableStateOf<String?>(null) }
    val draft = remember(roomId) { mutableStateOf("") }
    val editTarget = remember(roomId) { mutableStateOf<ClientChatMessage?>(null) }
    val replyDraft = remember(roomId) { mutableStateOf<ClientChatMessage?>(null) }
    val actionTarget = remember(roomId) { mutableStateOf<ClientChatMessage?>(null) }
    // Counter for the transaction ids of sends, redactions and reactions. It is read through
    // nextChatTransactionId and passed to the send helpers.
    val sendSequence = remember(roomId) { mutableStateOf(0L) }
    // Prepared images by string key, shared between sendImageMessage and each list item.
    val pendingImageOutbox = remember(roomId) { mutableStateOf<Map<String, PreparedMatrixChatImage>>(emptyMap()) }
    val pendingImage = remember(roomId) { mutableStateOf<PreparedMatrixChatImage?>(null) }
    val pendingCaption = remember(roomId) { mutableStateOf("") }
    val imagePreparing = remember(roomId) { mutableStateOf(false) }
    // Holds the last read marker submitted from this screen; ReadMarkCollector gets it to compare
    // new candidates against.
    val lastSubmittedRead = remember(roomId) { mutableStateOf<String?>(null) }
    // Not keyed by roomId, unlike the state above.
    var attachMenu by remember { mutableStateOf(false) }
    // Receipts for this room only; a room with no entry yields an empty map.
    val receipts = repository.readReceipts.collectAsState().value[roomId].orEmpty()
    // The list uses reverseLayout, so the newest message sits at the bottom. asReversed gives a
    // reversed view of the list, not a copy.
    val newestFirst = messages.value.asReversed()
    // Only messages that already have an event id are passed in, so messages without one add no
    // ids.
    val readCounts = clientMatrixReadCounts(messages.value.mapNotNull { it.eventId }, receipts, session.userId)
    // Sets the preparing flag before launching, so the progress line shows at once.
    // AttachmentPreparer gets the holders for the prepared image, the caption, the error and that
    // flag.
    val picker = rememberAttachmentPicker { image ->
        setImagePreparing(imagePreparing, true)
        scope.launch(block = AttachmentPreparer(image, pendingImage, pendingCaption, error, imagePreparing))
    }

    // Loads the first page, then watches how close the last visible item is to the end of the
    // list. In the reversed list that end holds the oldest messages. The boolean passes through
    // TrueOnlyFlow to LoadOlderCollector.
    LaunchedEffect(roomId) {
        loadOlder(paging, canPage, nextToken, repository, roomId, error, messages, matrixEvents, session)
        TrueOnlyFlow(snapshotFlow {
            // For example, with 40 items a last visible index of 37 or more counts as near the
            // end; an empty list never does.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            listState.layoutInfo.totalItemsCount > 0 && last >= listState.layoutInfo.totalItemsCount - 3
        }).collect(LoadOlderCollector(paging, canPage, nextToken, repository, roomId, error, messages, matrixEvents, session))
    }
    // Timeline updates for this room go to TimelineUpdateCollector, together with the list state
    // and scope it needs to move the list.
    LaunchedEffect(roomId) {
        RoomTimelineFlow(repository.timelineUpdates, roomId)
            .collect(TimelineUpdateCollector(listState, scope, messages, matrixEvents, session, repository, roomId, error))
    }
    // Looks at messages in newest-first order, starting from the first visible index, and picks
    // the first one from someone else that has an event id. That id goes through NonNullStringFlow
    // to ReadMarkCollector.
    LaunchedEffect(roomId) {
        NonNullStringFlow(snapshotFlow {
            messages.value.asReversed().drop(listState.firstVisibleItemIndex).firstOrNull { it.eventId != null && !it.mine }?.eventId
        }).collect(ReadMarkCollector(repository, roomId, lastSubmittedRead))
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().background(palette.roomsHeader.copy(alpha = 0.15f)).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = textColor) }
            Column {
                Text(target.title, color = textColor, fontWeight = FontWeight.Bold, maxLines = 1)
                if (target.subtitle.isNotBlank()) Text(target.subtitle, color = textColor.copy(alpha = 0.65f), fontSize = 12.sp, maxLines = 1)
            }
        }
        // Errors from loading, sending and message actions show here until the line is tapped.
        error.value?.let { Text(it, color = palette.tapBorder, fontSize = 12.sp, modifier = Modifier.clickable { setError(error, null) }.padding(8.dp)) }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // With reverseLayout, index 0 is at the bottom and higher indices are older messages.
            LazyColumn(Modifier.fillMaxSize(), state = listState, reverseLayout = true) {
                // A fixed bottom gap item takes index 0 under the newest message, so message items
                // start at index 1.
                item(key = NullItemKey(null), content = ComposableSingletonsClientCaseChat.listBottomGap)
                // Item keys come from message.key, so each item's state follows its message across
                // list changes. contentType lets the list reuse compositions by kind.
                items(
                    count = newestFirst.size,
                    key = ItemKeyFunction({ _, message -> message.key }, newestFirst),
                    contentType = ItemContentTypeFunction(newestFirst),
                ) { index ->
                    ItemContent(
                        newestFirst, newestFirst, palette, textColor, readCounts, repository, messages, scope,
                        pendingImageOutbox, roomId, error, actionTarget,
                    )(this, index)
                }
            }
            // The jump button shows once the first visible index is above 2, meaning the user has
            // scrolled up from the newest messages.
            if (listState.firstVisibleItemIndex > 2) {
                FloatingActionButton(
                    onClick = { scope.launch { scrollToTop(listState) } },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    containerColor = palette.tapBorder,
                    content = ComposableSingletonsClientCaseChat.scrollToNewestIcon,
                )
            }
        }
        (replyDraft.value ?: editTarget.value)?.let { quoted ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    (if (editTarget.value != null) "Изменение: " else "Ответ: ") + quoted.message.body,
                    color = textColor.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f),
                )
                // Cancel clears both targets. It clears the draft only when leaving an edit,
                // because the edit filled the draft with the old body; after a reply the typed
                // text stays.
                TextButton(onClick = {
                    replyDraft.value = null
                    if (editTarget.value != null) draft.value = ""
                    editTarget.value = null
                }) { Text("Отмена") }
            }
        }
        val image = pendingImage.value
        if (image != null) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Uses the thumbnail when the preparer made one, otherwise the original bytes.
                EncodedBytesImage(image.thumbnail?.bytes ?: image.original.bytes, "Вложение", Modifier.size(56.dp))
                OutlinedTextField(
                    value = pendingCaption.value,
                    onValueChange = { setPendingCaption(pendingCaption, it) },
                    label = ComposableSingletonsClientCaseChat.captionLabel,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                // The image and the current caption text are handed over as values, so clearing
                // the preview and caption right after the call does not affect the send.
                IconButton(onClick = {
                    sendImageMessage(scope, session, image, pendingCaption.value, sendSequence, messages, pendingImageOutbox, repository, roomId, error)
                    setPendingImage(pendingImage, null)
                    setPendingCaption(pendingCaption, "")
                }) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить изображение", tint = palette.tapBorder) }
                TextButton(onClick = { setPendingImage(pendingImage, null) }) { Text("Отмена") }
            }
        }
        if (imagePreparing.value) Text("Готовлю изображение...", color = textColor, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { attachMenu = true }) { Icon(Icons.Default.AttachFile, "Вложение", tint = textColor) }
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                placeholder = { Text("Сообщение") },
                modifier = Modifier.weight(1f),
                maxLines = 4,
            )
            // Remembered per scope and room. The action gets the state holders, not their values,
            // so it reads the current draft and targets when clicked.
            val send = remember(scope, roomId) {
                SendMessageAction(scope, session, draft, editTarget, sendSequence, messages, repository, roomId, error, replyDraft, listState)
            }
            IconButton(onClick = send) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = palette.tapBorder) }
        }
    }
    // Each option closes the menu before opening its picker.
    if (attachMenu) {
        AlertDialog(
            onDismissRequest = { attachMenu = false },
            title = { Text("Вложение") },
            text = {
                Column {
                    TextButton(onClick = { attachMenu = false; picker.openGallery() }, content = ComposableSingletonsClientCaseChat.galleryButtonContent)
                    TextButton(onClick = { attachMenu = false; picker.openCamera() }, content = ComposableSingletonsClientCaseChat.cameraButtonContent)
                }
            },
            confirmButton = { TextButton(onClick = { attachMenu = false }) { Text("Отмена") } },
        )
    }
    // Choosing an action closes the dialog before the action runs.
    actionTarget.value?.let { target ->
        ClientMessageActions(target, palette, onDismiss = { setActionTarget(actionTarget, null) }) { action ->
            setActionTarget(actionTarget, null)
            // A message without an event id gets no action at all, not even reply.
            val eventId = target.eventId ?: return@ClientMessageActions
            val transactionId = nextChatTransactionId(sendSequence)
            when (action) {
                "reply" -> replyDraft.value = target
                "edit" -> {
                    // Editing loads the current body into the composer; SendMessageAction also
                    // gets editTarget together with the draft.
                    editTarget.value = target
                    draft.value = target.message.body
                }
                "delete" -> scope.launch {
                    // A failure only sets the error line; this code does not change the message
                    // list.
                    runCatching { repository.redact(roomId, eventId, transactionId) }.onFailure { setError(error, it.message) }
                }
                else -> scope.launch {
                    // A reaction the user already gave, with an own event id, is removed by
                    // redacting that event; otherwise the reaction is sent. For example, tapping a
                    // thumbs-up marked reactedByMe with ownEventId set redacts it. If reactedByMe
                    // is set but ownEventId is null, the reaction is sent again.
                    val own = target.message.reactions.firstOrNull { it.key == action && it.reactedByMe }?.ownEventId
                    runCatching {
                        if (own != null) repository.redact(roomId, own, transactionId) else repository.react(roomId, eventId, action, transactionId)
                    }.onFailure { setError(error, it.message) }
                }
            }
        }
    }
}

/**
 * Reactions and reply are always offered. Edit is offered only for the user's own messages without
 * media, and delete only for the user's own messages. Each button reports a string: the reaction
 * itself, "reply", "edit" or "delete".
 */
@Composable
private fun ClientMessageActions(message: ClientChatMessage, palette: ThemePalette, onDismiss: () -> Unit, onAction: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    REACTIONS.forEach { key -> TextButton(onClick = { onAction(key) }) { Text(key, fontSize = 20.sp) } }
                }
                TextButton(onClick = { onAction("reply") }) { Text("Ответить") }
                if (message.mine && message.message.media == null) TextButton(onClick = { onAction("edit") }) { Text("Изменить") }
                if (message.mine) TextButton(onClick = { onAction("delete") }) { Text("Удалить", color = palette.tapBorder) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/**
 * Day label centred between messages; formatMatrixMessageDay gets the current clock reading along
 * with the message timestamp.
 */
@Composable
internal fun ClientMessageDateSeparator(timestamp: Long, palette: ThemePalette, textColor: Color) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            formatMatrixMessageDay(timestamp, currentEpochMilliseconds()),
            modifier = Modifier.background(palette.roomsHeader.copy(alpha = 0.18f), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 2.dp),
            color = textColor,
            fontSize = 12.sp,
        )
    }
}

/**
 * The opt-in covers combinedClickable, which gives the bubble its long-press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ClientMessageBubble(
    message: ClientChatMessage,
    readCount: Int,
    repository: ClientCasesRepository,
    palette: ThemePalette,
    textColor: Color,
    onResend: () -> Unit,
    onLongPress: () -> Unit,
) {
    // Full-screen viewer flag for this bubble. It uses remember, not rememberSaveable, so it is
    // not saved across configuration changes.
    var fullScreen by remember { mutableStateOf(false) }
    val content = message.message
    // Own messages get the accent tint and align to the end side; other people's messages use the
    // header tint and align to the start.
    val bubbleColor = if (message.mine) palette.tapBorder.copy(alpha = 0.22f) else palette.roomsHeader.copy(alpha = 0.16f)
    Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 280.dp).background(bubbleColor, RoundedCornerShape(14.dp))
                .combinedClickable(onClick = {}, onLongClick = onLongPress).padding(10.dp),
        ) {
            content.reply?.let { reply ->
                Text(
                    reply.body,
                    modifier = Modifier.background(textColor.copy(alpha = 0.08f), RoundedCornerShape(6.dp)).padding(6.dp),
                    color = textColor.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 2,
                )
            }
            // Only image media render inline. The bubble loads the thumbnail mxc uri when there is
            // one, while the full-screen dialog loads the full mxc uri.
            content.media?.takeIf { it.kind == MatrixMessageMediaKind.Image }?.let { media ->
                MatrixMediaImage(
                    repository, media.thumbnailMxcUri ?: media.mxcUri, media.fileName,
                    Modifier.heightIn(max = 220.dp).fillMaxWidth().clickable { fullScreen = true },
                    ContentScale.Fit,
                )
                if (fullScreen) {
                    Dialog(onDismissRequest = { fullScreen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                        Box(Modifier.fillMaxSize().background(Color.Black)) {
                            MatrixMediaImage(repository, media.mxcUri, media.fileName, Modifier.fillMaxSize(), ContentScale.Fit)
                            IconButton(
                                onClick = { fullScreen = false },
                                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                                content = ComposableSingletonsClientCaseChat.closeViewerIcon,
                            )
                        }
                    }
                }
            }
            // The body is hidden only when media exists and the body equals its file name. For
            // example, media named photo.jpg with body photo.jpg shows no text line, while the
            // body "Look" shows.
            if (content.media == null || content.body != content.media.fileName) Text(content.body, color = textColor)
            // Files show their name as a separate line; images show the picture instead.
            if (content.media?.kind == MatrixMessageMediaKind.File) Text(content.media.fileName, color = textColor, fontWeight = FontWeight.Medium)
            if (content.reactions.isNotEmpty()) {
                Text(content.reactions.joinToString("  ") { "${it.key} ${it.count}" }, color = textColor, fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Status shows only on the user's own messages. Sending and failed outrank read
                // state, and a read count of one is enough for the read label. For example, an own
                // delivered message with readCount 0 shows the delivered label.
                val status = when {
                    !message.mine -> ""
                    message.delivery == MatrixMessageDelivery.Sending -> " · отправка"
                    message.delivery == MatrixMessageDelivery.Failed -> " · не отправлено"
                    readCount > 0 -> " · прочитано"
                    else -> " · доставлено"
                }
                Text(
                    formatMatrixMessageTime(message.timestamp) + (if (content.edited) " · изменено" else "") + status,
                    color = textColor.copy(alpha = 0.55f), fontSize = 11.sp,
                )
                // Retry shows only for failed sends and calls the onResend supplied by the list
                // item.
                if (message.delivery == MatrixMessageDelivery.Failed) {
                    TextButton(onClick = onResend) { Text("Повторить", color = palette.tapBorder) }
                }
            }
        }
    }
}
