/*
 * Exercises ClientCasesRepository end to end with accounts from StubAccounts: loading cases,
 * direct rooms and contractors, opening a request, sync, history paging, sending, edits,
 * reactions, redaction, read receipts, image upload and avatars. Most tests share one repository
 * built over a session and a MemoryStore, and it is closed after each test. Tests that need
 * another account build their own repository and close it themselves. A manager session from
 * StubAccounts.manager() plays the other side of each room, and every outgoing call takes a fresh
 * transaction id from txn(). History is read through messages() and turned into what the chat
 * shows with materializeMatrixMessages.
 */
package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixMessageMediaKind
import com.norvitra.shared.messenger.MatrixTimelineUpdate
import com.norvitra.shared.messenger.materializeMatrixMessages
import com.norvitra.shared.messenger.matrixTransactionId
import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The chat's data layer through ClientCasesRepository as the app builds it, against the stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClientCasesRepositoryTest {
    private val session = StubAccounts.client("79260000006")
    /**
     * Kept as a field so a test can look at what the repository wrote, such as the stored read
     * marker.
     */
    private val store = MemoryStore()
    private val repository = ClientCasesRepository(session, store)
    /**
     * Counter that txn() increments after each use, so two ids made in the same millisecond still
     * differ.
     */
    private var sequence = 0L

    /**
     * Closes only the shared repository; repositories a test builds for itself must be closed by
     * that test.
     */
    @After
    fun close() = repository.close()

    private fun txn() = matrixTransactionId("test", System.currentTimeMillis(), sequence++)

    /**
     * Polls block every 100 ms until it returns a non-null value and returns that value. If 20
     * seconds pass first, withTimeout throws and the test fails.
     */
    private suspend fun <T> eventually(block: suspend () -> T?): T = withTimeout(20_000) {
        var value = block()
        while (value == null) {
            kotlinx.coroutines.delay(100)
            value = block()
        }
        value
    }

    /**
     * messages() returns the newest event first, as the paging test shows, so reversing the chunk
     * puts the room in the order it was written.
     */
    private suspend fun history(roomId: String): List<MatrixEvent> = repository.messages(roomId).chunk.reversed()

    @Test
    fun casesDirectRoomsAndContractorsLoad() = runBlocking<Unit> {
        // Uses a separate account with its own store, because this account has both a case without
        // a deal and one with a deal.
        val repository = ClientCasesRepository(StubAccounts.client("79161234567"), MemoryStore())
        val cases = repository.loadCases()
        assertTrue(cases.any { it.deal == null && it.contractorName == "ООО «Северный ветер»" })
        assertEquals("Переговоры", cases.single { it.deal != null }.deal?.stageTitle)
        val direct = repository.loadEmployeeDms().single()
        assertEquals("Олег Петров", direct.fullName)
        assertEquals("Сервис", ClientChatTarget.Direct(direct).subtitle)
        assertEquals(listOf("7707083893", "7736207543"), repository.loadContractors().map { it.inn })
        repository.close()
        // A company the registry has no name for comes back as its bare INN.
        val bare = ClientCasesRepository(StubAccounts.client("79260000004"), MemoryStore())
        assertEquals(listOf(ClientContractorBrief("3664069397", "3664069397")), bare.loadContractors())
        bare.close()
    }

    @Test
    fun newRequestSyncsAndManagerMessagesArriveLive() = runBlocking<Unit> {
        val cases = repository.loadCases()
        repository.startSync(cases, repository.loadEmployeeDms())
        // The room opened here must appear in a fresh loadCases() call, and its case title must
        // start with the new-deal prefix.
        val created = repository.openRequest("1655000000")
        assertTrue(repository.loadCases().any { it.roomId == created.roomId })
        assertTrue(ClientChatTarget.Case(created).title.startsWith("Новая сделка №0000"))
        // Waits until sync reports an activity entry for the new room, which shows the room was
        // picked up after startSync.
        eventually { repository.activities.value[created.roomId] }

        val manager = StubAccounts.manager()
        // The wait for the first non-empty update in this room is launched before the manager
        // sends, so the collector exists when the event arrives.
        val update = async { repository.timelineUpdates.first { it.roomId == created.roomId && it.events.isNotEmpty() } }
        manager.sendText(created.roomId, "Заявку взяла в работу", txn())
        val arrived: MatrixTimelineUpdate = update.await()
        assertEquals("Заявку взяла в работу", arrived.events.single().content.body)
    }

    @Test
    fun historyPagesBackToTheFirstMessage() = runBlocking<Unit> {
        val roomId = repository.openRequest("1655000000").roomId
        val manager = StubAccounts.manager()
        // 55 messages are more than one page: the first call returns 50 of them, from "Сообщение
        // 54" down to "Сообщение 5".
        repeat(55) { manager.sendText(roomId, "Сообщение $it", txn()) }
        val first = repository.messages(roomId)
        assertEquals(50, first.chunk.size)
        assertEquals("Сообщение 54", first.chunk.first().content.body)
        // Asserts that the page has an end token, then passes that token to fetch the older page,
        // which holds the remaining five, numbered 4 down to 0.
        val older = repository.messages(roomId, assertNotNull(first.end).let { first.end })
        assertEquals((4 downTo 0).map { "Сообщение $it" }, older.chunk.map { it.content.body })
    }

    @Test
    fun sendReplyEditReactAndDeleteAsTheChatSeesThem() = runBlocking<Unit> {
        val roomId = repository.openRequest("1655000000").roomId
        val manager = StubAccounts.manager()
        val question = manager.sendText(roomId, "Когда удобно созвониться?", txn())
        val transaction = txn()
        // Sends a reply to the manager's question, passing the quoted text along with the
        // question's event id.
        val answer = repository.send(roomId, "Завтра в 10", transaction, question, "Когда удобно созвониться?")
        // The same transaction id is the same event.
        assertEquals(answer, repository.send(roomId, "Завтра в 10", transaction, question, "Когда удобно созвониться?"))
        repository.editText(roomId, answer, "Завтра в 11", txn())
        // The manager edits the client's message as well. The body checked below is still the
        // client's own edit, so an edit by another sender does not change what the chat shows.
        manager.editText(roomId, answer, "Чужая правка", txn())
        val reaction = repository.react(roomId, question, "👍", txn())
        // Two reactions with the same key on one message merge into a single entry with a count of
        // 2.
        manager.sendReaction(roomId, question, "👍", txn())
        val mistake = repository.send(roomId, "Ошибка", txn())
        // The redacted message must drop out of the materialized list, which leaves only the
        // question and the answer.
        repository.redact(roomId, mistake, txn())

        val messages = materializeMatrixMessages(history(roomId), session.userId)
        assertEquals(listOf("Когда удобно созвониться?", "Завтра в 11"), messages.map { it.body })
        val reply = messages[1]
        assertTrue(reply.mine && reply.edited)
        assertEquals(question, reply.reply?.eventId)
        assertEquals("Когда удобно созвониться?", reply.reply?.body)
        val thumbs = messages[0].reactions.single()
        assertEquals(2, thumbs.count)
        assertTrue(thumbs.reactedByMe)
        assertEquals(reaction, thumbs.ownEventId)
    }

    @Test
    fun readMarkersReachTheServerAndComeBackAsReadCounts() = runBlocking<Unit> {
        val roomId = repository.openRequest("1655000000").roomId
        repository.startSync(repository.loadCases())
        val manager = StubAccounts.manager()
        val incoming = manager.sendText(roomId, "Посмотрите договор", txn())
        val mine = repository.send(roomId, "Посмотрю", txn())
        assertTrue(repository.markRead(roomId, incoming))
        // The repository keeps the read marker locally as the room id and event id joined by a
        // tab.
        assertTrue(store.values.values.any { it.contains("$roomId\t$incoming") })
        assertTrue(manager.markRead(roomId, mine))
        // Waits until receipts from both members have come back through sync.
        val receipts = eventually { repository.readReceipts.value[roomId]?.takeIf { it.size == 2 } }
        assertEquals(incoming, receipts[session.userId]?.eventId)
        val counts = clientMatrixReadCounts(listOf(incoming, mine), receipts, session.userId)
        // Each message is counted as read once: the incoming one by the client and the client's
        // own by the manager.
        assertEquals(mapOf(incoming to 1, mine to 1), counts)
    }

    @Test
    fun imageIsUploadedWithThumbnailAndDownloadedAgain() = runBlocking<Unit> {
        val roomId = repository.openRequest("1655000000").roomId
        // An 800 by 400 solid image, encoded as PNG, goes through the same preparation a picked
        // photo does.
        val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val prepared = prepareChatImage(PickedImage(png, "photo.png", "image/png"))
        // Preparation re-encodes the image, so the file name changes its extension to jpg, and it
        // adds a 160-pixel-high thumbnail and a non-empty blur hash.
        assertEquals("photo.jpg", prepared.original.fileName)
        assertEquals(160, prepared.thumbnail?.height)
        assertNotEquals("", prepared.blurHash)
        // The caption is blank, and the message body below is the file name.
        repository.sendImage(roomId, prepared, "  ", txn())

        val image = materializeMatrixMessages(history(roomId), session.userId).single()
        assertEquals("photo.jpg", image.body)
        val media = assertNotNull(image.media).let { image.media!! }
        assertEquals(MatrixMessageMediaKind.Image, media.kind)
        assertEquals(800, media.width)
        // A second repository over an empty store downloads both the original and the thumbnail by
        // their mxc URIs and gets back the exact bytes that were uploaded.
        val fresh = ClientCasesRepository(session, MemoryStore())
        assertTrue(fresh.mediaBytes(media.mxcUri).contentEquals(prepared.original.bytes))
        assertTrue(fresh.mediaBytes(media.thumbnailMxcUri!!).contentEquals(prepared.thumbnail!!.bytes))
        fresh.close()
    }

    @Test
    fun avatarIsCroppedSetAndReadBack() = runBlocking<Unit> {
        val own = ClientCasesRepository(StubAccounts.client("79260000002"), MemoryStore())
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // A 300 by 200 picture comes out as a 200 by 200 square, the size of its shorter side.
        val avatar = prepareAvatarImage(PickedImage(png, "me.png", "image/png"))
        assertEquals(200, avatar.width)
        assertEquals(200, avatar.height)
        // The URI returned by setOwnAvatar must be the one ownAvatarUrl() reads back afterwards.
        val uri = own.setOwnAvatar(avatar)
        assertEquals(uri, own.ownAvatarUrl())
        own.close()
    }
}
