/*
 * Runs the notes screen through AppHarness under Robolectric, with real taps, typing and restarts.
 * write() opens a new note, replaces its text and saves it. left() reads where a note's text sits
 * on screen, which checks the order of the cards. cards() counts the cards by their delete
 * buttons. The test then edits, deletes and rejects a blank note, restarts, and logs in as two
 * owners to check that notes are kept for each owner.
 */
package com.norvitra.rmk.client

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesTest {
    @get:Rule
    val compose = mainThreadComposeRule()
    private val app = AppHarness(compose)

    /**
     * Horizontal position of the node with this text. A smaller value means the card sits further
     * left, that is, earlier in the list.
     */
    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    private fun write(text: String) {
        compose.onNodeWithContentDescription("Новая заметка").performClick()
        // The editor has a single node that accepts text, so a matcher on the set-text action
        // finds it.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithText("Сохранить").performClick()
    }

    /**
     * Every card has a delete button with this content description, so the number of those buttons
     * is the number of cards.
     */
    private fun cards() = compose.onAllNodesWithContentDescription("Удалить").fetchSemanticsNodes().size

    @Test
    fun notesAreWrittenEditedDeletedAndKeptPerOwner() {
        app.startLoggedIn()
        compose.onNodeWithText("Заметки").performClick()
        app.waitForText("Заметок пока нет")
        write("Первая")
        app.waitForText("Первая")
        write("Вторая")
        app.waitForText("Вторая")
        // A newer note is placed before older ones.
        assertTrue(left("Вторая") < left("Первая"))

        compose.onNodeWithText("Первая").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Первая правка")
        compose.onNodeWithText("Сохранить").performClick()
        app.waitForText("Первая правка")
        // After an edit, the changed note moves in front of "Вторая".
        assertTrue(left("Первая правка") < left("Вторая"))

        // The last card is "Вторая", and its delete button opens a confirmation, whose button is
        // matched by text, not by content description.
        compose.onAllNodesWithContentDescription("Удалить").onLast().performClick()
        app.waitForText("Удалить заметку?")
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(5_000) { cards() == 1 }
        // A note of spaces only is not saved, and the count stays at one.
        write("   ")
        compose.waitForIdle()
        assertEquals(1, cards())

        app.restart()
        // After a restart, the same phone logs in again, and the edited note must still be there.
        app.login("9161234567")
        compose.onNodeWithText("Заметки").performClick()
        app.waitForText("Первая правка")
        compose.onNodeWithText("В CRM").performClick()
        // Opens the account menu by the user's initials, then logs out so another account can log
        // in.
        compose.onNodeWithText("ИС").performClick()
        compose.onNodeWithText("Выйти из аккаунта").performClick()
        app.login("9260000004")
        compose.onNodeWithText("Заметки").performClick()
        // The second account sees no notes from the first.
        app.waitForText("Заметок пока нет")
    }
}
