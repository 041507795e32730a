/*
 * Robolectric Compose tests of the logged-in client workspace against the stub server, each
 * started through AppHarness with a test phone number. top() gives a node's vertical position for
 * comparing list order. saveAndClose() takes the vanishing of every Сохранить label as the edit
 * form having closed. One test also writes as a manager through StubAccounts from outside the UI.
 * Another checks that a theme choice outlives logout and restart.
 */
package com.norvitra.rmk.client

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.norvitra.shared.messenger.matrixTransactionId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorkspaceTest {
    @get:Rule
    val compose = mainThreadComposeRule()
    private val app = AppHarness(compose)

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun saveAndClose() {
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Сохранить").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun dealsListShowsSectionsFollowsActivityAndOpensNewRequests() {
        app.startLoggedIn("9260000008")
        // Each pass opens a request for the company and waits for one more deal title, so the two
        // deals are created one after the other.
        repeat(2) { opened ->
            compose.onNodeWithText("Новая заявка").performClick()
            app.waitForText("· ИНН 1655000000")
            compose.onNodeWithText("ООО «Казанский двор» · ИНН 1655000000").performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Новая сделка №", substring = true).fetchSemanticsNodes().size == opened + 1 }
        }
        // Titles are ordered by their last six characters, and the smaller suffix counts as the
        // older deal.
        val (older, newer) = compose.onAllNodesWithText("Новая сделка №", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
            .sortedBy { it.takeLast(6) }.let { it.first() to it.last() }
        // The newer deal is listed above the older one.
        assertTrue(top(newer) < top(older))
        // A manager writes in the older request: it moves up with its activity.
        runBlocking {
            // The client logs in over the API with the 7-prefixed form of the same number. The
            // room with the smallest leadNumber is taken as the older request's.
            val room = ClientCasesRepository(StubAccounts.client("79260000008"), MemoryStore()).loadCases().minBy { it.leadNumber }.roomId
            // nanoTime keeps the transaction id distinct between runs.
            StubAccounts.manager().sendText(room, "Есть новости", matrixTransactionId("test", 1, System.nanoTime()))
        }
        // fetchSemanticsNode throws unless exactly one node matches, which can happen while the
        // list reorders. runCatching turns that into another wait.
        compose.waitUntil(45_000) { runCatching { top(older) < top(newer) }.getOrDefault(false) }
    }

    @Test
    fun seededClientSeesDirectRoomRequestAndDeal() {
        app.startLoggedIn()
        // Waiting for the deal title ensures the seeded data has loaded before the other labels
        // are checked.
        app.waitForText("Поставка стеллажей")
        listOf("Личные сообщения", "Олег Петров", "Сервис", "Заявки", "Сделки в работе", "Переговоры").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onNodeWithText("Поставка стеллажей").performClick()
        app.waitForText("Отправили коммерческое предложение.")
        app.pressBack()
        app.waitForText("Личные сообщения")
    }

    @Test
    fun overlaysOpenAndClose() {
        app.startLoggedIn("9260000002")
        compose.onNodeWithText("Доска объявлений").performClick()
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // After the board closes, only its entry label remains.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Доска объявлений").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Форум").performClick()
        // While the forum is open, its title shows twice. Back, and later an upward swipe from 70%
        // to 10% of the height, must each bring it down to one.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Форум").fetchSemanticsNodes().size == 2 }
        app.pressBack()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Форум").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Форум").performClick()
        compose.onRoot().performTouchInput { swipeUp(startY = height * 0.7f, endY = height * 0.1f) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Форум").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun profileDrawerChangesNamePhoneAvatarThemeAndLogsOut() {
        app.startLoggedIn("9260000007")
        // The initials open the profile drawer. The first Изменить edits the name and the last
        // edits the phone.
        compose.onNodeWithText("ВМ").performClick()
        compose.onAllNodesWithText("Изменить").onFirst().performClick()
        // A one-letter name is rejected with an error, and the form stays open until a valid name
        // is saved.
        compose.onNodeWithText("Имя").performTextReplacement("В")
        compose.onNodeWithText("Сохранить").performClick()
        app.waitForText("Введите корректное имя")
        compose.onNodeWithText("Имя").performTextReplacement("Вера Зайцева")
        saveAndClose()
        compose.onNodeWithText("Вера Зайцева").assertExists()

        compose.onAllNodesWithText("Изменить").onLast().performClick()
        compose.onNodeWithText("Телефон").performTextReplacement("92600")
        compose.onNodeWithText("Сохранить").performClick()
        app.waitForText("Введите номер в формате")
        compose.onNodeWithText("Телефон").performTextReplacement("9260000017")
        saveAndClose()
        // The ten saved digits are shown in the +7 (xxx) xxx-xx-xx format.
        compose.onNodeWithText("+7 (926) 000-00-17").assertExists()

        // After the rename the initials read ВЗ. Tapping the last of them starts an image pick,
        // which answerImagePick answers with a 64×48 green bitmap.
        compose.onAllNodesWithText("ВЗ").onLast().performClick()
        app.answerImagePick(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) })
        compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Аватар")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Тёмная 1").performClick()
        compose.onNodeWithText("Выйти из аккаунта").performClick()
        app.waitForText("Вход для клиентов")
        app.restart()
        app.waitForText("Вход для клиентов")
        val screen = app.capture()
        // A pixel 4 px above the bottom centre, taken after restart, must carry the chosen theme's
        // background. The assertion expects Тёмная 1 to be themePresets[0].
        assertEquals(themePresets[0].background.toArgb(), screen.getPixel(screen.width / 2, screen.height - 4))
    }
}
