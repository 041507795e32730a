/*
 * Robolectric Compose tests of voice input, driven through AppHarness. microphone() synthesizes a
 * two-second tone, writes it as a WAV and installs a ShadowAudioRecord source that feeds it to the
 * app in real time. holdMic presses the mic button for a given time, and recognizedText reads the
 * result dialog. Each recording drains part of the source's buffer, so microphone() runs again
 * before every holdMic. The last test reaches the private functions of the GigaamEngine object by
 * reflection.
 */
package com.norvitra.rmk.client

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.speech.GigaamEngine
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VoiceTest {
    @get:Rule
    val compose = mainThreadComposeRule()
    private val app = AppHarness(compose)

    /**
     * Without this, a source installed by one test would still feed AudioRecord in the next.
     */
    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    /** The host's microphone: a WAV the test wrote (a rising voiced tone), played in real time. */
    private fun microphone() {
        // The path is relative to the working directory, and mkdirs creates target/voice on the
        // first run.
        val wav = File("target/voice/phrase.wav").apply { parentFile.mkdirs() }
        // 32 000 samples at 16 kHz make two seconds of mono sound. The tone's frequency rises from
        // 180 Hz. It is scaled by sin²(3πt), which reaches zero every third of a second and so
        // splits the sound into six swells. The peak of 9000 stays inside the Short range.
        val samples = ShortArray(16_000 * 2) { i ->
            val t = i / 16_000.0
            (9000 * sin(2 * PI * (180 + 400 * t) * t) * sin(PI * t * 3).let { it * it }).toInt().toShort()
        }
        RandomAccessFile(wav, "rw").use { out ->
            val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach(::putShort) }.array()
            // Standard 44-byte PCM header: RIFF size 36 + data bytes, a 16-byte fmt chunk with
            // format 1, one channel, 16 000 Hz, 32 000 bytes per second (16 000 × 2), block align
            // 2 and 16 bits, then the data chunk size.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data.size).array()
            // Mode rw does not truncate, so this clears any longer file left by an earlier run.
            out.setLength(0)
            out.write(header)
            out.write(data)
        }
        // The samples are read back from the file past the 44-byte header. Every read from this
        // source advances the same buffer position.
        val pcm = ByteBuffer.wrap(wav.readBytes(), 44, samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                // 20 ms of sound per 20 ms of real time (the sandbox's clocks stand still).
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    Thread.sleep(20)
                    // 320 shorts are 20 ms at 16 kHz. Once the buffer is used up, this returns 0.
                    val count = minOf(320, sizeInShorts, pcm.remaining())
                    pcm.get(audioData, offsetInShorts, count)
                    return count
                }
            }
        }
    }

    /**
     * Waiting for the recording label before sleeping measures millis from the start of recording,
     * not from the touch.
     */
    private fun holdMic(millis: Long) {
        val mic = compose.onNodeWithContentDescription("Микрофон")
        mic.performTouchInput { down(center) }
        app.waitForText("Запись...")
        Thread.sleep(millis)
        mic.performTouchInput { up() }
    }

    /**
     * Only non-clickable nodes inside the dialog are read, which leaves out its buttons. single
     * fails unless exactly one text besides the title remains.
     */
    private fun recognizedText(): String {
        app.waitForText("Распознанный текст", 30_000)
        return compose.onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction().not()).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .map { it.text }
            .single { it != "Распознанный текст" }
            .also { println("recognized: $it") }
    }

    @Test
    fun heldMicTranscribesIntoANoteAndIntoATask() {
        microphone()
        app.startLoggedIn()
        // 1500 ms at 320 samples per 20 ms reads 24 000 of the 32 000 samples.
        holdMic(1500)
        val text = recognizedText()
        assertTrue(text.isNotBlank())
        compose.onNodeWithText("Создать заметку").performClick()
        app.waitForText("Заметки")
        app.waitForText(text)
        compose.onNodeWithText("В CRM").performClick()

        // A fresh source restarts the tone from its first sample.
        microphone()
        holdMic(1500)
        val taskText = recognizedText()
        compose.onNodeWithText("Создать задачу").performClick()
        // The title carries today's date in the default time zone, and the task's text field must
        // hold the second transcription.
        app.waitForText("Новая задача на ${Clock.System.todayIn(TimeZone.currentSystemDefault())}")
        compose.onNode(hasSetTextAction()).assert(hasText(taskText))
    }

    @Test
    fun shortPressOpensNoDialogAndMissingPermissionIsShownUntilTapped() {
        microphone()
        app.startLoggedIn()
        holdMic(150)
        // After the 150 ms press, the test waits for the recording label to vanish and for the UI
        // to settle before checking that no result dialog appeared.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Запись...")).fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        compose.onNodeWithText("Распознанный текст").assertDoesNotExist()

        shadowOf(ApplicationProvider.getApplicationContext<Application>()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Микрофон").performTouchInput { down(center); up() }
        app.waitForText("Разрешите доступ к микрофону в настройках Android")
        compose.onNodeWithText("Разрешите доступ к микрофону в настройках Android").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Разрешите доступ")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun engineParsesTheVocabularyDecodesCtcAndShapesFeatures() {
        val engine = GigaamEngine::class.java
        // call finds a method by name alone, so it fails on an overloaded name, and invokes it on
        // the GigaamEngine object.
        fun call(name: String, vararg args: Any?) = engine.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(GigaamEngine, *args)
        fun field(name: String) = engine.getDeclaredField(name).apply { isAccessible = true }
        try {
            // Each line holds a token and its index. ▁ becomes a space, the empty line and the
            // line without an index are skipped, and <blk> sets blankIdx to 3.
            call("parseVocab", "▁ 0\nа 1\nб 2\n\nbroken\n<blk> 3\n")
            assertEquals(listOf(" ", "а", "б", "<blk>"), field("vocab").get(GigaamEngine))
            assertEquals(3, field("blankIdx").get(GigaamEngine))
            fun frame(best: Int) = FloatArray(4) { if (it == best) 0f else -5f }
            // Each frame's best index holds 0 against -5 elsewhere, giving 1,1,3,1,2,0,2,3. Greedy
            // CTC merges the repeated 1, drops blank 3 and keeps the 1 after a blank, giving
            // [1,1,2,0,2]. The first four frames alone give [1,1].
            val logits = arrayOf(frame(1), frame(1), frame(3), frame(1), frame(2), frame(0), frame(2), frame(3))
            assertEquals(listOf(1, 1, 2, 0, 2), call("ctcGreedyDecode", logits, logits.size))
            assertEquals(listOf(1, 1), call("ctcGreedyDecode", logits, 4))
            assertEquals("аа б", call("decodeTokens", listOf(1, 1, 0, 2)))
            // The window, filterbank and DFT tables are set up before extractMelFeatures, for
            // 320-sample windows and 64 mel bins at 16 kHz.
            field("hannWindow").set(GigaamEngine, call("buildHannWindow", 320))
            field("melFilterbank").set(GigaamEngine, call("buildMelFilterbank", 16_000, 320, 64))
            call("buildDftTables")
            val (features, frames) = call("extractMelFeatures", FloatArray(16_000)) as Pair<*, *>
            // One second of silence gives 99 frames of 64 values in one flat array. 319 samples,
            // less than one window, give none.
            assertEquals(99, frames)
            assertEquals(64 * 99, (features as FloatArray).size)
            assertEquals(0, (call("extractMelFeatures", FloatArray(319)) as Pair<*, *>).second)
        } finally {
            // GigaamEngine lives once per process, so the real vocabulary is restored even when an
            // assertion fails.
            call("parseVocab", File("src/main/assets/v3_e2e_ctc_vocab.txt").readText())
        }
    }
}
