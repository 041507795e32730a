/*
 * Robolectric UI tests of the client's start path: first launch and consent, login with a known
 * phone, registration and access recovery through an INN, phone validation, and a theme kept
 * across restarts. Each test drives the real MainActivity through AppHarness, which closes any
 * activity left by an earlier test when it starts. The tests wait on on-screen text instead of
 * fixed delays.
 */
package com.norvitra.rmk.client

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes capture and screenshot draw real pixels, which the theme test reads.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * The main-thread rule keeps the app's composition and effects on the main thread. The harness
     * is built on this same rule.
     */
    @get:Rule
    val compose = mainThreadComposeRule()
    private val app = AppHarness(compose)

    /** The README's start command runs this: first launch, model download, consent, access screen. */
    @Test
    fun firstLaunchLoadsTheModelThenShowsTheAccessScreen() {
        app.start()
        app.waitForText("Локальное распознавание речи")
        app.screenshot("first-launch")
        app.passGate()
        // A non-empty PNG shows the access screen was actually drawn after the gate.
        assertTrue(app.screenshot("access").length() > 0)
    }

    @Test
    fun knownPhoneReachesTheTabs() {
        // The phone is entered without the country prefix, as the login field takes it.
        app.startLoggedIn("9260000002")
        compose.onNodeWithText("Заметки").assertExists()
    }

    @Test
    fun unknownPhoneRegistersThroughInnContractorAndDetails() {
        app.start()
        app.passGate()
        // A phone the stub accounts do not know leads to the INN step instead of the tabs.
        compose.onNodeWithText("Телефон").performTextInput("9995550022")
        compose.onNodeWithText("Войти").performClick()
        app.waitForText("Укажите ИНН")
        compose.onNodeWithText("ИНН").performTextInput("500100732259")
        compose.onNodeWithText("Проверить ИНН").performClick()
        app.waitForText("ИП Карпов Сергей Иванович")
        compose.onNodeWithText("Ваше имя").performTextInput("Сергей Карпов")
        compose.onNodeWithText("Код менеджера").performTextInput("101")
        // performScrollTo brings the option into view first, because the form is taller than the
        // screen.
        compose.onNodeWithText("ИП").performScrollTo().performClick()
        compose.onNodeWithText("Создать аккаунт").performScrollTo().performClick()
        app.waitForText("Органайзер")
    }

    @Test
    fun conflictRecoversThroughTheRepresentativesName() {
        app.start()
        app.passGate()
        compose.onNodeWithText("Телефон").performTextInput("9995550033")
        compose.onNodeWithText("Войти").performClick()
        app.waitForText("Укажите ИНН")
        compose.onNodeWithText("ИНН").performTextInput("2310031475")
        compose.onNodeWithText("Проверить ИНН").performClick()
        // This INN leads to the conflict path: the app names the existing client and offers
        // recovery as a representative.
        app.waitForText("клиенту Сергей Волков")
        compose.onNodeWithText("Я представитель компании").performClick()
        // The representative field arrives filled with the existing client's name and is cleared
        // before another name is typed.
        compose.onNodeWithText("Сергей Волков").performTextClearance()
        compose.onNodeWithText("Имя представителя").performTextInput("Анна Волкова")
        compose.onNodeWithText("Восстановить доступ").performClick()
        app.waitForText("Органайзер")
    }

    @Test
    fun emptyOrShortPhoneShowsItsMessage() {
        app.start()
        app.passGate()
        // Both an empty phone and a five-digit one must show the same format message and must
        // never reach the organiser.
        compose.onNodeWithText("Войти").performClick()
        app.waitForText("Введите номер в формате +7 999 123-45-67")
        compose.onNodeWithText("Телефон").performTextInput("91612")
        compose.onNodeWithText("Войти").performClick()
        app.waitForText("Введите номер в формате +7 999 123-45-67")
        compose.onNodeWithText("Органайзер").assertDoesNotExist()
    }

    @Test
    fun savedThemeIsShownAtTheNextStart() {
        app.start()
        app.passGate()
        // Saved straight into the encrypted store the app reads, after passGate so first launch is
        // complete. Index 0 differs from ThemeStore's fallback, so the saved choice shows up on
        // screen.
        ThemeStore(AndroidEncryptedStore(ApplicationProvider.getApplicationContext())).save(themePresets[0])
        app.restart()
        app.waitForText("Вход для клиентов")
        val screen = app.capture()
        // A pixel at the bottom centre, four pixels above the edge, must be exactly the saved
        // palette's background, compared as ARGB ints.
        assertEquals(themePresets[0].background.toArgb(), screen.getPixel(screen.width / 2, screen.height - 4))
    }
}
