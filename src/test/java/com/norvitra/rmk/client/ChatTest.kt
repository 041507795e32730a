/*
 * Robolectric chat tests where the app plays the client and a separate MatrixRoomClient plays the
 * manager against the stub server. Each test except the history one opens a new request room
 * through openFreshRequest. Any preparing messages are sent before login, so the app meets them on
 * its first load. Results are checked on screen and from the manager's side, by fetching the
 * room's messages and materializing them. Server-side checks are repeated polls under waitUntil,
 * because sends reach the server asynchronously.
 */
package com.norvitra.rmk.client

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.norvitra.shared.messenger.MatrixMaterializedMessage
import com.norvitra.shared.messenger.MatrixMediaClient
import com.norvitra.shared.messenger.MatrixMessageMediaKind
import com.norvitra.shared.messenger.MatrixRoomClient
import com.norvitra.shared.messenger.materializeMatrixMessages
import com.norvitra.shared.messenger.matrixTransactionId
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    @get:Rule
    val compose = mainThreadComposeRule()
    private val app = AppHarness(compose)
    /**
     * The manager's session and HTTP client are built once per test instance and used only through
     * runBlocking on the test thread.
     */
    private val managerSession = StubAccounts.managerSession()
    private val manager = MatrixRoomClient(managerSession, createPlatformHttpClient())

    /** A new request of the chat tests' client, opened in the app. */
    private fun openFreshRequest(prepare: (String) -> Unit = {}): String {
        // The room is created through the repository with its own MemoryStore, before the app
        // starts, so the app first sees it on login.
        val room = runBlocking { ClientCasesRepository(StubAccounts.client("79260000009"), MemoryStore()).openRequest("1655000000") }
        // prepare runs before login, so, for example, the sixty paging messages already exist when
        // the room opens.
        prepare(room.roomId)
        app.startLoggedIn("9260000009")
        // The title is derived the same way the app derives it, so the test clicks exactly the row
        // the app shows.
        val title = ClientChatTarget.Case(room).title
        app.waitForText(title)
        compose.onNodeWithText(title).performClick()
        return room.roomId
    }

    /**
     * Each call builds a new transaction id from System.nanoTime, so repeated sends are not taken
     * as one transaction. The returned value is used as the event id of the sent message.
     */
    private fun managerSays(roomId: String, text: String) = runBlocking { manager.sendText(roomId, text, matrixTransactionId("manager", System.nanoTime(), 0)) }

    private fun seenByManager(roomId: String): List<MatrixMaterializedMessage> =
        runBlocking { materializeMatrixMessages(manager.messages(roomId).chunk, "") }

    private fun type(text: String) {
        // Text replacement overwrites whatever the composer already holds, so an edit ends with
        // exactly the new text.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
    }

    private fun longPress(text: String, action: String) {
        // A long click opens the message's action menu. The action is then chosen by its label,
        // and an emoji label adds a reaction.
        compose.onNodeWithText(text).performTouchInput { longClick() }
        compose.onNodeWithText(action).performClick()
    }

    /**
     * The lambda runs on every wait cycle for up to 20 s, and each run makes a blocking HTTP
     * request.
     */
    private fun untilManagerSees(roomId: String, check: (List<MatrixMaterializedMessage>) -> Boolean) =
        compose.waitUntil(20_000) { check(seenByManager(roomId)) }

    /**
     * Takes the last node in the tree that supports scroll-to-index as the message list.
     */
    private fun list() = compose.onAllNodes(hasScrollToIndexAction()).onLast()

    @Test
    fun historyShowsDaySeparators() {
        app.startLoggedIn()
        app.waitForText("Новая сделка №000001")
        compose.onNodeWithText("Новая сделка №000001").performClick()
        app.waitForText("Спасибо, ждём расчёт.")
        compose.onNodeWithText("Вчера").assertExists()
        compose.onNodeWithText("Здравствуйте! Заявка принята.").assertExists()
        // The expected label for two days ago comes from the same formatter, so it adds the year
        // only when that day is in another year.
        compose.onNodeWithText(formatMatrixMessageDay(System.currentTimeMillis() - 2 * 86_400_000L, System.currentTimeMillis())).assertExists()
    }

    @Test
    fun pagesBackFollowsLiveMessagesAndSendsReadReceipts() {
        // More messages are sent than the test expects the app to show at once, so reaching
        // "Сообщение 0" depends on paging back.
        val roomId = openFreshRequest { roomId -> repeat(60) { managerSays(roomId, "Сообщение $it") } }
        app.waitForText("Сообщение 59")
        // scrollToNode fails while the oldest message is not loaded yet, and it is retried for up
        // to 30 s as the app pages back.
        compose.waitUntil(30_000) { runCatching { list().performScrollToNode(hasText("Сообщение 0")) }.isSuccess }
        list().performScrollToIndex(0)
        // After scrolling back through the history, a message that arrives now must still appear
        // on screen.
        val live = managerSays(roomId, "Живое сообщение")
        app.waitForText("Живое сообщение")
        // A second repository for the same client syncs on its own. It passes only if the app sent
        // a read receipt for the live event, and close stops its sync.
        val observer = ClientCasesRepository(StubAccounts.client("79260000009"), MemoryStore())
        runBlocking { observer.startSync(observer.loadCases()) }
        compose.waitUntil(20_000) { observer.readReceipts.value[roomId]?.values?.any { it.eventId == live } == true }
        observer.close()
    }

    @Test
    fun sendReplyEditReactAndDeleteAsTheManagerSeesThem() {
        val roomId = openFreshRequest { managerSays(it, "Когда удобно?") }
        app.waitForText("Когда удобно?")
        // Send with an empty composer must send nothing, which the count of two below confirms:
        // the question plus "Привет".
        compose.onNodeWithContentDescription("Отправить").performClick()
        type("Привет")
        untilManagerSees(roomId) { it.any { m -> m.body == "Привет" } }
        assertEquals(2, seenByManager(roomId).size)
        longPress("Когда удобно?", "👍")
        // The check takes the first materialized message as the manager's question and expects
        // exactly one reaction on it.
        untilManagerSees(roomId) { it.first().reactions.singleOrNull()?.count == 1 }
        longPress("Когда удобно?", "Ответить")
        type("Завтра")
        // The reply must reach the manager with the quoted question's body attached.
        untilManagerSees(roomId) { it.any { m -> m.body == "Завтра" && m.reply?.body == "Когда удобно?" } }
        longPress("Привет", "Изменить")
        type("Привет всем")
        // An edit must reach the manager with the new body and the edited flag set, and it must
        // also show in the app.
        untilManagerSees(roomId) { it.any { m -> m.body == "Привет всем" && m.edited } }
        app.waitForText("Привет всем")
        longPress("Завтра", "Удалить")
        // After deletion, no materialized message may still carry the deleted body.
        untilManagerSees(roomId) { it.none { m -> m.body == "Завтра" } }
    }

    @Test
    fun failedSendOffersRetry() {
        val roomId = openFreshRequest()
        // Tells the stub server to refuse one send, so the first attempt fails and the retry goes
        // through.
        runBlocking { createPlatformHttpClient().post("https://matrix.example/_stub/refuse-sends") { setBody("{\"count\": 1}") } }
        type("Повтор")
        app.waitForText("Повторить")
        compose.onNodeWithText("Повторить").performClick()
        untilManagerSees(roomId) { it.any { m -> m.body == "Повтор" } }
        // The retry button must disappear once the resent message has been delivered.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Повторить")).fetchSemanticsNodes().isEmpty() }
    }

    private fun sendPicture(source: String, caption: String, color: Int) {
        compose.onNodeWithContentDescription("Вложение").performClick()
        compose.onNodeWithText(source).performClick()
        // answerImagePick serves whichever picker the previous click launched. The camera path
        // writes a JPEG to the app's output URI, and the gallery path returns a PNG file URI.
        app.answerImagePick(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
        // The caption field appears only once the picked image is ready to send.
        app.waitForText("Подпись")
        compose.onNodeWithText("Подпись").performTextInput(caption)
        compose.onNodeWithContentDescription("Отправить изображение").performClick()
    }

    @Test
    fun imagesFromGalleryAndCameraAreSentAndAFileFromTheManagerShowsItsName() {
        val roomId = openFreshRequest { roomId ->
            val pdf = "%PDF-1.4\n".toByteArray()
            runBlocking {
                // The manager uploads a few PDF header bytes and sends them as a file before
                // login. The app must then show the file's name.
                val uri = MatrixMediaClient(managerSession, createPlatformHttpClient()).upload(pdf, "Договор.pdf", "application/pdf", false)
                manager.sendFile(roomId, "Договор.pdf", uri, "application/pdf", pdf.size.toLong(), matrixTransactionId("manager", System.nanoTime(), 0))
            }
        }
        app.waitForText("Договор.pdf")
        sendPicture("Галерея", "Схема", Color.MAGENTA)
        untilManagerSees(roomId) { it.any { m -> m.body == "Схема" && m.media?.kind == MatrixMessageMediaKind.Image } }
        // The sent image shows on screen with its caption as its content description.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Схема")).fetchSemanticsNodes().isNotEmpty() }
        sendPicture("Камера", "Фото", Color.CYAN)
        untilManagerSees(roomId) { it.any { m -> m.body == "Фото" && m.media?.kind == MatrixMessageMediaKind.Image } }
    }
}
