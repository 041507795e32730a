package com.norvitra.rmk.client

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norvitra.stubs.AndroidKeyStoreStandIn
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity as the host would and plays the host's part only: the answer to the
 * microphone permission request. Everything else goes through the app's own screens.
 */
class AppHarness(private val compose: ComposeTestRule) {
    private var scenario: ActivityScenario<MainActivity>? = null

    fun start() {
        AndroidKeyStoreStandIn.install()
        // An activity left by an earlier test would keep its Matrix sync running against the stub.
        launched.forEach { runCatching { it.close() } }
        launched.clear()
        scenario = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
    }

    private companion object {
        val launched = mutableListOf<ActivityScenario<MainActivity>>()
    }

    fun restart() = start()

    fun waitForText(text: String, timeoutMs: Long = 60_000) = try {
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onRoot(useUnmergedTree = true).printToString())
        throw e
    }

    /** First launch: waits for the model, presses Continue and grants the microphone when asked. */
    fun passGate() {
        waitForText("Разрешить микрофон и продолжить")
        compose.onNodeWithText("Разрешить микрофон и продолжить").performClick()
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitForText("Вход для клиентов")
    }

    fun login(phone: String) {
        compose.onNodeWithText("Телефон").performTextInput(phone)
        compose.onNodeWithText("Войти").performClick()
        waitForText("Органайзер")
    }

    /**
     * The host's answer to the app's image picker or camera: the user chose or shot [bitmap].
     * The camera writes it at the URI that the app passed; the gallery answers with a file's URI.
     */
    fun answerImagePick(bitmap: Bitmap) {
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
            if (output != null) {
                activity.contentResolver.openOutputStream(output)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
            } else {
                val file = File(activity.cacheDir, "pick.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
        }
    }

    fun pressBack() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    fun startLoggedIn(phone: String = "9161234567") {
        start()
        passGate()
        login(phone)
    }

    /** What the screen shows: the activity's window drawn into a bitmap. */
    fun capture(): Bitmap {
        compose.waitForIdle()
        lateinit var bitmap: Bitmap
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    fun screenshot(name: String): File {
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        val bitmap = capture()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
