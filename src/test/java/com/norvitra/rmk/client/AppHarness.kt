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
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norvitra.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import org.robolectric.Shadows.shadowOf

/** The compose rule of every UI test: the app's composition and its effects run on the main thread. */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule(): ComposeTestRule = createEmptyComposeRule(MainThreadTestDispatcher())

/**
 * The rule's own dispatcher runs a coroutine on whatever thread resumes it, so an effect that waited for
 * IO or the network went on, and recomposed, on a worker. This one runs what the main thread resumes at
 * once, one task after another as the rule's does, and hands what another thread resumes to the main
 * thread, as the app's main dispatcher does: it runs there at the main looper's next turn or the test
 * clock's next frame, whichever comes first. Delays still follow the test clock.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val mainLooper = Looper.getMainLooper()
    private val main = Handler(mainLooper)
    private val queue = ArrayDeque<Runnable>()
    private var running = false

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Off the main thread, the task is posted to the main looper and also registered as a
        // scheduler event at the current time. Whichever runs first re-dispatches it on main, and
        // the once flag makes the second one do nothing.
        if (Looper.myLooper() != mainLooper) {
            val once = AtomicBoolean()
            val task = Runnable { if (once.compareAndSet(false, true)) dispatch(context, block) }
            scheduler.registerEvent(this, 0, task, context) { false }
            main.post(task)
            return
        }
        // A dispatch made while a task runs only enqueues. The outer loop drains it afterwards, so
        // tasks run in order and never nest on the stack.
        queue.addLast(block)
        if (running) return
        running = true
        try {
            while (queue.isNotEmpty()) queue.removeFirst().run()
        } finally {
            // Reset even when a task throws, so the next dispatch drains whatever is still queued.
            running = false
        }
    }
}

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
        // The scenario is recorded in a list shared by all harnesses, so the next start closes it.
        scenario = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
    }

    private companion object {
        val launched = mutableListOf<ActivityScenario<MainActivity>>()
    }

    /**
     * Closes the current activity and launches a fresh one.
     */
    fun restart() = start()

    /**
     * On timeout, the unmerged semantics tree is printed before rethrowing, so the log shows what
     * was on screen.
     */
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
        // Lets the click finish its work so the permission request exists before it is read.
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The grant is recorded before the result is delivered, so a permission check made in
            // response sees it as granted.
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
        // Lets the app start the picker or camera intent before it is read.
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // EXTRA_OUTPUT marks the camera case; its result carries an empty intent.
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
            // Needs the decor view laid out, since a zero width or height makes createBitmap
            // throw.
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    fun screenshot(name: String): File {
        // The path is relative to the working directory; missing parent directories are created.
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        val bitmap = capture()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
