/*
 * Runs on-device speech-to-text: it downloads a CTC speech model once, turns microphone PCM into
 * log-mel features with its own DFT and mel filterbank, runs the model through ONNX Runtime and
 * greedily decodes the output into text. Callers call init first; it works on a background
 * coroutine and reports through the status, progress, error, isReady and isLoading flows. Then
 * startRecording begins collecting audio chunks, and stopAndTranscribe drains them and returns the
 * text. SharedPreferences record which native step is in progress, so a crash during session
 * creation or warmup switches the next launch into limited mode through DeviceCapabilities.
 */
package com.ralvalor.speech

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.ralvalor.runtime.DeviceCapabilities
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.FloatBuffer
import java.nio.LongBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A process-wide singleton, so all of its model, recorder and table state is shared by every
 * caller.
 */
object GigaamEngine {
    private const val RUNTIME_PREFS = "ralvalor_speech_runtime"
    private const val KEY_FORCE_LIMITED_MODE = "force_limited_mode"
    private const val KEY_LIMITED_REASON = "limited_reason"
    /**
     * The stage key is set just before each native ONNX step and cleared after success, so a value
     * still present at the next launch means the process died inside that step.
     */
    private const val KEY_INIT_STAGE = "init_stage"
    private const val KEY_INIT_STAGE_TIME = "init_stage_time"
    private const val STAGE_ONNX_SESSION = "onnx_session"
    private const val STAGE_ONNX_RETRY_SESSION = "onnx_retry_session"
    private const val STAGE_ONNX_WARMUP = "onnx_warmup"

    data class ModelFile(val name: String, val url: String)
    data class GigaamModel(val id: String, val label: String, val files: List<ModelFile>, val sizeMb: Int)

    private val MODEL_FILES_INT8 = listOf(
        ModelFile("v3_e2e_ctc.int8.onnx", "https://models.example/v3_e2e_ctc.int8.onnx"),
    )
    /**
     * init uses only MODELS[0] and the URL of its first file; the file name on disk is fixed
     * separately in several methods.
     */
    val MODELS = listOf(
        GigaamModel("gigaam-int8", "GigaAM INT8 (225 MB)", MODEL_FILES_INT8, 225),
    )

    // Параметры спектрограммы
    private const val SAMPLE_RATE = 16000
    /**
     * At 16 kHz a 320-sample window is 20 ms and a 160-sample hop is 10 ms, so one second of audio
     * gives 99 frames.
     */
    private const val N_MELS = 64
    private const val N_FFT = 320
    private const val WIN_LENGTH = 320
    private const val HOP_LENGTH = 160
    /**
     * The encoder emits one output step per 4 input frames, which transcribeInternal uses to bound
     * decoding.
     */
    private const val SUBSAMPLING_FACTOR = 4
    private const val N_FREQ_BINS = N_FFT / 2 + 1 // 161

    /**
     * Set only by init and cleared by release; transcribeInternal returns "" while either is null.
     */
    private var ortSession: OrtSession? = null
    private var ortEnv: OrtEnvironment? = null
    /**
     * Indexed by token id. Ids missing from the vocab file map to "", and blankIdx is 0 unless a
     * "<blk>" line is found.
     */
    private var vocab: List<String> = emptyList()
    private var blankIdx: Int = 0
    /**
     * These start empty and are filled in init before the session exists, so transcribeInternal's
     * null-session check keeps extractMelFeatures from reading them while they are empty.
     */
    private var hannWindow = FloatArray(0)
    private var melFilterbank = FloatArray(0)
    private var dftCosTable = FloatArray(0)
    private var dftSinTable = FloatArray(0)

    private val _status = MutableStateFlow("Не инициализирован")
    val status: StateFlow<String> = _status.asStateFlow()
    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _progress = MutableStateFlow(0)
    val progress: StateFlow<Int> = _progress.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * isBusy covers warmup and transcription, and isRecording is the exit flag of the record loop;
     * startRecording refuses while either is set.
     */
    @Volatile private var isBusy = false
    @Volatile private var isRecording = false
    private var audioRecord: AudioRecord? = null
    /**
     * Shared between the record coroutine and stopAndTranscribe, and always changed under
     * synchronized(audioChunks) together with totalSamplesRecorded.
     */
    private val audioChunks = ArrayList<ShortArray>()
    @Volatile private var totalSamplesRecorded = 0
    private var recordJob: Job? = null
    private var appContext: Context? = null
    @Volatile
    private var beforeRecordingStart: (() -> Unit)? = null

    /**
     * The listener runs in startRecording before the recorder is built; a throwing listener is
     * logged and does not stop recording.
     */
    fun setBeforeRecordingStartListener(listener: (() -> Unit)?) {
        beforeRecordingStart = listener
    }

    fun isBusyNow(): Boolean = isBusy || isRecording

    private fun L(msg: String) {
        Log.i("GigaAM", msg)
    }

    /**
     * Decides at startup whether a local model may be loaded. Limited mode is entered if it was
     * forced earlier or if a native init stage was left unfinished by a crash.
     */
    fun bootstrapRuntimeCapabilities(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE)
        val forceLimitedMode = prefs.getBoolean(KEY_FORCE_LIMITED_MODE, false)
        val interruptedNativeInit = prefs.getString(KEY_INIT_STAGE, null) in setOf(
            STAGE_ONNX_SESSION,
            STAGE_ONNX_RETRY_SESSION,
            STAGE_ONNX_WARMUP,
        )

        if (!forceLimitedMode && !interruptedNativeInit) {
            DeviceCapabilities.setRuntimeLimitedMode(false, null)
            return
        }

        val reason = prefs.getString(KEY_LIMITED_REASON, null)
            ?: "speech_model_native_init_failed"
        // Stores the decision so it holds on later launches, and removes the stage so the same
        // crash is not detected twice.
        prefs.edit()
            .putBoolean(KEY_FORCE_LIMITED_MODE, true)
            .putString(KEY_LIMITED_REASON, reason)
            .remove(KEY_INIT_STAGE)
            .remove(KEY_INIT_STAGE_TIME)
            .apply()
        DeviceCapabilities.setRuntimeLimitedMode(true, reason)

        _isLoading.value = false
        _isReady.value = false
        // 64-bit processes get a recovery message that invites a retry; other processes get no
        // error and the limited-mode title.
        _error.value = if (DeviceCapabilities.is64BitProcess) {
            "Голосовой модуль требует восстановления. Нажмите «Повторить», чтобы заново скачать модель и проверить запуск."
        } else {
            null
        }
        _progress.value = 0
        _status.value = if (DeviceCapabilities.is64BitProcess) {
            "Требуется восстановление"
        } else {
            DeviceCapabilities.LIMITED_MODE_TITLE
        }
        L("INIT disabled by runtime limited mode: $reason")
    }

    /**
     * In the 64-bit limited case this wipes all runtime flags and the model file, so init's
     * bootstrap sees clean prefs and the model is downloaded again; in every other case it is a
     * plain init.
     */
    fun retryAfterRuntimeLimitedMode(context: Context) {
        if (DeviceCapabilities.is64BitProcess && DeviceCapabilities.isRuntimeLimitedMode) {
            val appContext = context.applicationContext
            appContext.getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_FORCE_LIMITED_MODE)
                .remove(KEY_LIMITED_REASON)
                .remove(KEY_INIT_STAGE)
                .remove(KEY_INIT_STAGE_TIME)
                .apply()
            File(File(appContext.filesDir, "gigaam"), "v3_e2e_ctc.int8.onnx").delete()
            DeviceCapabilities.setRuntimeLimitedMode(false, null)
            _isLoading.value = false
            _isReady.value = false
            _error.value = null
            _progress.value = 0
            _status.value = "Повторная загрузка модели"
            init(appContext)
            return
        }
        init(context)
    }

    /**
     * Returns at once if loading is already running or finished; otherwise the work runs on
     * Dispatchers.IO and this call returns before it ends.
     */
    fun init(context: Context) {
        if (_isLoading.value || _isReady.value) return
        bootstrapRuntimeCapabilities(context)
        // When DeviceCapabilities reports no local recognition, which the bootstrap just above can
        // set, nothing is loaded and only the flows are reset.
        if (!DeviceCapabilities.supportsLocalSpeechRecognition) {
            _isLoading.value = false
            _isReady.value = false
            _progress.value = 0
            _error.value = null
            _status.value = DeviceCapabilities.LIMITED_MODE_TITLE
            L("INIT skipped: 32-bit limited mode")
            return
        }
        appContext = context.applicationContext
        _isLoading.value = true
        _error.value = null
        _progress.value = 0

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val model = MODELS[0] // INT8
                val dir = File(context.filesDir, "gigaam")
                dir.mkdirs()

                val vocabDst = File(dir, "v3_e2e_ctc_vocab.txt")
                // Assets are copied only when missing, so an existing copy is kept even if the
                // bundled asset differs.
                if (!vocabDst.exists()) {
                    context.assets.open("v3_e2e_ctc_vocab.txt").use { i -> vocabDst.outputStream().use { o -> i.copyTo(o) } }
                    L("VOCAB copied from assets")
                }
                val configDst = File(dir, "v3_e2e_ctc.yaml")
                if (!configDst.exists()) {
                    context.assets.open("v3_e2e_ctc.yaml").use { i -> configDst.outputStream().use { o -> i.copyTo(o) } }
                    L("YAML copied from assets")
                }

                // coerceAtLeast keeps a milestone from lowering a higher value already shown;
                // downloadClean writes raw values and can lower it.
                _progress.value = _progress.value.coerceAtLeast(5)

                val modelFile = File(dir, "v3_e2e_ctc.int8.onnx")
                val downloadUrl = model.files[0].url
                // Скачиваем если нет
                if (!modelFile.exists()) {
                    _status.value = "Скачивание модели..."
                    downloadClean(modelFile, downloadUrl)
                } else {
                    _progress.value = _progress.value.coerceAtLeast(82)
                }

                _status.value = "Загрузка модели..."
                _progress.value = _progress.value.coerceAtLeast(84)
                // The window, filterbank and DFT tables must exist before the warmup below calls
                // transcribeInternal.
                hannWindow = buildHannWindow(WIN_LENGTH)
                melFilterbank = buildMelFilterbank(SAMPLE_RATE, N_FFT, N_MELS)
                buildDftTables()
                _progress.value = _progress.value.coerceAtLeast(88)
                parseVocab(vocabDst.readText())
                _progress.value = _progress.value.coerceAtLeast(91)

                ortEnv = OrtEnvironment.getEnvironment()
                val opts = OrtSession.SessionOptions().apply {
                    setIntraOpNumThreads(4)
                    setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                }
                _progress.value = _progress.value.coerceAtLeast(94)
                try {
                    // The stage is saved before createSession, so a native crash inside it leaves
                    // the stage set for the next bootstrapRuntimeCapabilities to find.
                    markNativeInitStage(context, STAGE_ONNX_SESSION)
                    ortSession = ortEnv!!.createSession(modelFile.absolutePath, opts)
                } catch (e: Throwable) {
                    L("INIT first ONNX session failed: ${e.javaClass.simpleName}: ${e.message}")
                    modelFile.delete()
                    _status.value = "Файл повреждён, скачиваю заново..."
                    _progress.value = 0
                    downloadClean(modelFile, downloadUrl)
                    try {
                        markNativeInitStage(context, STAGE_ONNX_RETRY_SESSION)
                        ortSession = ortEnv!!.createSession(modelFile.absolutePath, opts)
                    } catch (e2: Throwable) {
                        forceRuntimeLimitedMode(context, "speech_model_onnx_session_failed", e2)
                        return@launch
                    }
                }

                _status.value = "Прогрев..."
                _progress.value = _progress.value.coerceAtLeast(97)
                // Holding isBusy during warmup makes startRecording refuse to start while the
                // first inference runs.
                isBusy = true
                try {
                    markNativeInitStage(context, STAGE_ONNX_WARMUP)
                    // Half a second of silence is 8000 zero samples, which gives (8000 − 320) /
                    // 160 + 1 = 49 mel frames and runs the whole pipeline once.
                    transcribeInternal(FloatArray(SAMPLE_RATE / 2))
                    L("WARMUP done")
                } catch (e: Throwable) {
                    forceRuntimeLimitedMode(context, "speech_model_warmup_failed", e)
                    return@launch
                } finally {
                    isBusy = false
                }
                clearNativeInitStage(context)

                _isReady.value = true
                _isLoading.value = false
                _progress.value = 100
                _status.value = "Готов"
                L("INIT DONE")
            } catch (e: Throwable) {
                L("INIT ERROR: ${e.javaClass.simpleName}: ${e.message}")
                e.printStackTrace()
                _error.value = "${e.javaClass.simpleName}: ${e.message}"
                _status.value = "Ошибка"
                _isLoading.value = false
                clearNativeInitStage(context)
            }
        }
    }

    private fun markNativeInitStage(context: Context, stage: String) {
        context.applicationContext.getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_INIT_STAGE, stage)
            .putLong(KEY_INIT_STAGE_TIME, System.currentTimeMillis())
            .apply()
    }

    private fun clearNativeInitStage(context: Context) {
        context.applicationContext.getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_INIT_STAGE)
            .remove(KEY_INIT_STAGE_TIME)
            .apply()
    }

    /**
     * Shared by both native failure paths. It stores the reason, clears the stage and sets the
     * same flow values that bootstrapRuntimeCapabilities uses for a forced mode.
     */
    private fun forceRuntimeLimitedMode(context: Context, reason: String, error: Throwable) {
        L("INIT forcing runtime limited mode: $reason ${error.javaClass.simpleName}: ${error.message}")
        error.printStackTrace()
        context.applicationContext.getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FORCE_LIMITED_MODE, true)
            .putString(KEY_LIMITED_REASON, reason)
            .remove(KEY_INIT_STAGE)
            .remove(KEY_INIT_STAGE_TIME)
            .apply()
        DeviceCapabilities.setRuntimeLimitedMode(true, reason)
        _isLoading.value = false
        _isReady.value = false
        _error.value = if (DeviceCapabilities.is64BitProcess) {
            "Голосовой модуль не запустился. Нажмите «Повторить», чтобы заново скачать модель и проверить запуск."
        } else {
            null
        }
        _progress.value = 0
        _status.value = if (DeviceCapabilities.is64BitProcess) {
            "Требуется восстановление"
        } else {
            DeviceCapabilities.LIMITED_MODE_TITLE
        }
    }

    /**
     * Streams the URL into the file in 8 KB blocks. Progress is bytes × 100 / 236,000,000, capped
     * at 99; for example 118,000,000 bytes read shows 50.
     */
    private fun downloadClean(outFile: File, url: String) {
        outFile.delete()
        URL(url).openStream().use { input ->
            FileOutputStream(outFile).use { output ->
                val buf = ByteArray(8192)
                var total = 0L
                var len: Int
                while (input.read(buf).also { len = it } != -1) {
                    output.write(buf, 0, len)
                    total += len
                    _progress.value = ((total * 100) / 236_000_000L).toInt().coerceIn(0, 99)
                    _status.value = "Скачивание... ${total / (1024*1024)} MB"
                }
            }
        }
    }

    /**
     * Each line is split at its last space, so a token may itself contain spaces; lines without a
     * space or an integer index are skipped. "▁" becomes a space, so a line "▁да 17" sets
     * vocab[17] to " да". The list has maxIdx + 1 entries; an index seen twice keeps the later
     * token.
     */
    private fun parseVocab(content: String) {
        // Формат: "токен индекс\n"
        val tokenToIndex = mutableListOf<Pair<Int, String>>()
        var maxIdx = 0
        var blk = 0
        for (line in content.lines()) {
            val trimmed = line.trimEnd()
            if (trimmed.isBlank()) continue
            val spaceIdx = trimmed.lastIndexOf(' ')
            if (spaceIdx < 0) continue
            val token = trimmed.substring(0, spaceIdx)
            val idx = trimmed.substring(spaceIdx + 1).trim().toIntOrNull() ?: continue
            if (token == "<blk>") blk = idx
            if (idx > maxIdx) maxIdx = idx
            tokenToIndex.add(idx to token.replace('▁', ' '))
        }
        val size = maxIdx + 1
        val v = MutableList(size) { "" }
        for ((idx, tok) in tokenToIndex) v[idx] = tok
        vocab = v
        blankIdx = blk
        L("VOCAB loaded: ${vocab.size} tokens, blank=$blankIdx")
    }

    /**
     * Returns true only after the recorder has started and the read loop is running; it returns
     * false in limited mode, while busy, or when AudioRecord cannot be created.
     */
    fun startRecording(): Boolean {
        L("REC_START isRecording=$isRecording isBusy=$isBusy")
        if (!DeviceCapabilities.supportsLocalSpeechRecognition) return false
        if (isRecording || isBusy) return false
        beforeRecordingStart?.let { listener ->
            runCatching { listener() }.onFailure { error ->
                L("REC_START before-listener failed: ${error.javaClass.simpleName}: ${error.message}")
            }
        }
        // Drops any recorder, job or chunks left from an earlier session, so every recording
        // starts from zero samples.
        recordJob?.cancel()
        recordJob = null
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
        audioChunks.clear()
        totalSamplesRecorded = 0
        val bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns an error code, which is zero or negative, when the format is
        // unsupported.
        if (bufSize <= 0) return false
        try {
            audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
            audioRecord?.startRecording()
        } catch (_: Exception) { try { audioRecord?.release() } catch (_: Exception) {}; audioRecord = null; return false }
        isRecording = true
        // Each read is copied because the 4096-sample buffer is reused. The loop has no suspension
        // point, so it ends when isRecording turns false, not on cancel alone.
        recordJob = CoroutineScope(Dispatchers.IO).launch {
            val buffer = ShortArray(4096)
            while (isRecording) {
                val read = try { audioRecord?.read(buffer, 0, buffer.size) ?: 0 } catch (_: Exception) { 0 }
                if (read > 0) {
                    val copy = buffer.copyOf(read)
                    synchronized(audioChunks) { audioChunks.add(copy); totalSamplesRecorded += read }
                }
            }
        }
        return true
    }

    /**
     * Runs inference on the caller's thread and blocks until the text is ready. It returns "" for
     * recordings under half a second or when inference throws, and isBusy is always cleared on
     * exit.
     */
    fun stopAndTranscribe(): String {
        L("STOP isRecording=$isRecording samples=$totalSamplesRecorded")
        isRecording = false
        isBusy = true
        recordJob?.cancel()
        recordJob = null
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
        val samples: Int
        val chunks: ArrayList<ShortArray>
        // The count and the chunks are taken under the same lock, so a chunk added by a read still
        // in flight is not counted without its samples.
        synchronized(audioChunks) {
            samples = totalSamplesRecorded
            chunks = ArrayList(audioChunks)
            audioChunks.clear()
            totalSamplesRecorded = 0
        }
        // SAMPLE_RATE / 2 is 8000 samples, so recordings shorter than 0.5 s are dropped without
        // running the model.
        if (samples < SAMPLE_RATE / 2) { isBusy = false; return "" }
        val floatSamples = FloatArray(samples)
        var offset = 0
        for (chunk in chunks) {
            for (s in chunk) {
                // Scales 16-bit PCM to [−1, 1): −32768 becomes −1.0 and 16384 becomes 0.5.
                if (offset < samples) { floatSamples[offset++] = s / 32768f }
            }
        }
        val dur = samples / SAMPLE_RATE.toFloat()
        L("TRANSCRIBE samples=$samples ($dur" + "s)")
        _status.value = "Распознавание..."
        val t0 = System.currentTimeMillis()
        return try {
            val text = transcribeInternal(floatSamples)
            val elapsed = System.currentTimeMillis() - t0
            // speed is processing seconds divided by audio seconds; 2000 ms for 4 s of audio logs
            // 0.5x.
            L("TRANSCRIBE time=${elapsed}ms result=\"${text.take(100)}\" speed=${(elapsed/1000f)/dur}x")
            _status.value = "Готов"
            text
        } catch (e: Exception) {
            L("TRANSCRIBE ERROR: ${e.message}")
            _status.value = "Ошибка: ${e.message}"
            ""
        } finally { isBusy = false }
    }

    /**
     * Goes from samples to mel features, ONNX, greedy CTC and token text, and returns "" when the
     * session is missing or the audio gives no frames.
     */
    private fun transcribeInternal(samples: FloatArray): String {
        val session = this.ortSession ?: return ""
        val env = this.ortEnv ?: return ""

        val t0 = System.currentTimeMillis()
        val (features, frames) = extractMelFeatures(samples)
        L("MEL frames=$frames time=${System.currentTimeMillis()-t0}ms")
        if (frames == 0) return ""

        val t1 = System.currentTimeMillis()
        // ONNX ожидает [batch=1, n_mels=64, time=frames]
        // Наш массив уже в мел-major: features[m * frames + t]
        val inputShape = longArrayOf(1, N_MELS.toLong(), frames.toLong())
        val lengthShape = longArrayOf(1)

        val featuresTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(features), inputShape)
        val lengthsTensor = OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(frames.toLong())), lengthShape)

        var results: OrtSession.Result? = null
        try {
            // The input names "features" and "feature_lengths" must match those the model file
            // declares.
            results = session.run(mapOf("features" to featuresTensor, "feature_lengths" to lengthsTensor))
            L("ONNX time=${System.currentTimeMillis()-t1}ms")

            val t2 = System.currentTimeMillis()
            @Suppress("UNCHECKED_CAST")
            val logProbs = results.get(0).value as Array<Array<FloatArray>>
            val seqLen = logProbs[0].size
            // Время кадра после subsampling: T_sub = (T - 1) / 4 + 1
            var encodedLen = (frames - 1) / SUBSAMPLING_FACTOR + 1
            encodedLen = encodedLen.coerceAtMost(seqLen)

            val tokenIds = ctcGreedyDecode(logProbs[0], encodedLen)
            val text = decodeTokens(tokenIds)
            L("DECODE tokens=${tokenIds.size} time=${System.currentTimeMillis()-t2}ms text=\"${text.take(50)}\"")
            return text
        } finally {
            featuresTensor.close()
            lengthsTensor.close()
            results?.close()
        }
    }

    /** Извлечение лог-мел-признаков. Результат: [n_mels, frames] в мел-major формате для ONNX */
    private fun extractMelFeatures(samples: FloatArray): Pair<FloatArray, Int> {
        // Input shorter than one window gives zero frames; otherwise 16000 samples give (16000 −
        // 320) / 160 + 1 = 99 frames with no padding, so trailing samples past the last full
        // window are ignored.
        if (samples.size < WIN_LENGTH) return Pair(FloatArray(0), 0)
        val frames = (samples.size - WIN_LENGTH) / HOP_LENGTH + 1
        // Мел-major: features[m * frames + t]
        val features = FloatArray(N_MELS * frames)
        val frameBuf = FloatArray(N_FFT)
        val specPower = FloatArray(N_FREQ_BINS)

        for (t in 0 until frames) {
            val offset = t * HOP_LENGTH
            // Окно Хэннинга с BF16 квантизацией
            for (i in 0 until N_FFT) {
                frameBuf[i] = samples[offset + i] * hannWindow[i]
            }
            // DFT + power
            for (k in 0 until N_FREQ_BINS) {
                val re = dotProduct(frameBuf, dftCosTable, k * N_FFT)
                val im = dotProduct(frameBuf, dftSinTable, k * N_FFT)
                specPower[k] = re * re + im * im
            }
            // Мел-фильтры → мел-major
            for (mi in 0 until N_MELS) {
                var s = 0f
                for (fi in 0 until N_FREQ_BINS) {
                    s += specPower[fi] * melFilterbank[fi * N_MELS + mi]
                }
                // The clamp keeps ln finite on silent frames, so every feature lies between
                // ln(1e−9) ≈ −20.7 and ln(1e9) ≈ 20.7.
                val logMel = ln(s.coerceIn(1e-9f, 1e9f))
                features[mi * frames + t] = logMel
            }
        }
        return Pair(features, frames)
    }

    /**
     * Row k holds the basis for bin k over all 320 samples, matching the k × N_FFT offset used in
     * extractMelFeatures. Negating sin gives the usual e^(−iθ) sign, which does not change the
     * power.
     */
    private fun buildDftTables() {
        val cosTab = FloatArray(N_FREQ_BINS * N_FFT)
        val sinTab = FloatArray(N_FREQ_BINS * N_FFT)
        for (k in 0 until N_FREQ_BINS) {
            for (n in 0 until N_FFT) {
                val angle = 2.0 * PI * k * n / N_FFT
                cosTab[k * N_FFT + n] = cos(angle).toFloat()
                sinTab[k * N_FFT + n] = -sin(angle).toFloat()
            }
        }
        dftCosTable = cosTab
        dftSinTable = sinTab
        L("DFT tables built: ${N_FREQ_BINS}x${N_FFT}")
    }

    /**
     * The length is taken from a, so b must hold at least bOffset + a.size values.
     */
    private fun dotProduct(a: FloatArray, b: FloatArray, bOffset: Int): Float {
        var s = 0f
        for (i in a.indices) s += a[i] * b[bOffset + i]
        return s
    }

    /**
     * Dividing by winLength − 1 makes the window symmetric: entries 0 and 319 are both 0 and the
     * middle ones are near 1.
     */
    private fun buildHannWindow(winLength: Int): FloatArray {
        return FloatArray(winLength) { i ->
            val raw = 0.5f - 0.5f * cos(2f * PI.toFloat() * i / (winLength - 1))
            quantizeBf16(raw)
        }
    }

    /** Мел-фильтры (шкала HTK): спектр по оси 0, возвращает [n_freqs, n_mels] */
    private fun buildMelFilterbank(sampleRate: Int, nFft: Int, nMels: Int): FloatArray {
        val numFreqs = nFft / 2 + 1
        val fMin = 0f
        val fMax = sampleRate / 2f

        fun hzToMelHtk(hz: Float) = 2595f * log10(1f + hz / 700f)
        fun melToHzHtk(mel: Float) = 700f * (10f.pow(mel / 2595f) - 1f)

        val mMin = hzToMelHtk(fMin)
        val mMax = hzToMelHtk(fMax)
        val melPoints = FloatArray(nMels + 2) { i -> mMin + (mMax - mMin) * (i.toFloat() / (nMels + 1)) }
        val fPoints = FloatArray(nMels + 2) { i -> melToHzHtk(melPoints[i]) }
        val freqAxis = FloatArray(numFreqs) { k -> k * sampleRate.toFloat() / nFft }

        val bank = FloatArray(numFreqs * nMels)
        for (mi in 0 until nMels) {
            val left = fPoints[mi]
            val center = fPoints[mi + 1]
            val right = fPoints[mi + 2]
            // Triangles with zero width are skipped and leave their column all zero.
            if (center <= left || right <= center) continue
            for (fi in 0 until numFreqs) {
                val f = freqAxis[fi]
                val weight = when {
                    // A bin exactly at the center falls in the first branch and gets weight 1.
                    f in left..center -> (f - left) / (center - left)
                    f > center && f <= right -> (right - f) / (right - center)
                    else -> 0f
                }
                if (weight > 0f) {
                    bank[fi * nMels + mi] = quantizeBf16(weight)
                }
            }
        }
        return bank
    }

    /** Квантизация float32 → bfloat16 → float32 (очистка младших 16 бит мантиссы). */
    private fun quantizeBf16(value: Float): Float {
        return Float.fromBits(value.toRawBits() and 0xFFFF0000.toInt())
    }

    /**
     * Takes the argmax at each step and emits it only if it is not blank and differs from the
     * previous step's argmax. A blank between repeats lets a token appear twice: a, a, blank, a, b
     * gives a, a, b.
     */
    private fun ctcGreedyDecode(logits: Array<FloatArray>, encodedLen: Int): List<Int> {
        val result = ArrayList<Int>()
        var prev = blankIdx
        for (t in 0 until encodedLen) {
            val step = logits[t]
            var maxVal = step[0]
            // On ties the lowest index wins, because only a strictly greater score replaces the
            // current maximum.
            var maxIdx = 0
            for (i in 1 until step.size) {
                if (step[i] > maxVal) { maxVal = step[i]; maxIdx = i }
            }
            if (maxIdx != blankIdx && maxIdx != prev) result.add(maxIdx)
            prev = maxIdx
        }
        return result
    }

    /**
     * Ids outside the vocab are skipped. The joined text is trimmed and runs of whitespace become
     * one space, which removes the spaces that "▁" produced.
     */
    private fun decodeTokens(tokenIds: List<Int>): String {
        val sb = StringBuilder()
        for (id in tokenIds) {
            if (id in vocab.indices) sb.append(vocab[id])
        }
        return sb.toString().trim().replace(Regex("\\s+"), " ")
    }

    fun isModelReady() = DeviceCapabilities.supportsLocalSpeechRecognition && _isReady.value

    /**
     * A file of 1,000,000 bytes or less counts as not downloaded.
     */
    fun isModelDownloaded(context: Context): Boolean {
        if (!DeviceCapabilities.supportsLocalSpeechRecognition) return false
        val f = File(File(context.filesDir, "gigaam"), "v3_e2e_ctc.int8.onnx")
        return f.exists() && f.length() > 1_000_000
    }

    /**
     * Stops the recorder and closes the native session. isReady becomes false, so a later init can
     * load again.
     */
    fun release() {
        isRecording = false
        recordJob?.cancel()
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
        try { ortSession?.close() } catch (_: Exception) {}
        try { ortEnv?.close() } catch (_: Exception) {}
        ortSession = null
        ortEnv = null
        _isReady.value = false
    }
}
