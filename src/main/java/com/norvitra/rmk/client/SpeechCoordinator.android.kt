/*
 * Holds the app's content behind a first-launch setup screen until the microphone step is done
 * and, on devices that support on-device recognition, the GigaamEngine model is downloaded and
 * loaded. SpeechApplicationGate reads a persisted "complete" flag, collects the engine's ready,
 * loading, status, progress and error flows, and starts engine initialisation from an effect.
 * While setup is needed it renders SpeechSetupScreen, whose retry and continue callbacks feed back
 * into the engine and the flag. Once past the gate it builds an AndroidSpeechCoordinator, provides
 * it through LocalSpeechCoordinator, and draws VoiceCaptureOverlay above the content from the
 * coordinator's state.
 */
package com.norvitra.rmk.client

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ralvalor.runtime.DeviceCapabilities
import com.ralvalor.speech.GigaamEngine

@Composable
fun SpeechApplicationGate(palette: ThemePalette, content: @Composable () -> Unit) {
    val context = LocalContext.current.applicationContext
    // The preferences file holds the "complete" flag, which persists across restarts, so the setup
    // screen is skipped after the first pass unless the other conditions below reopen it.
    val prefs = remember { context.getSharedPreferences("rmk_speech_first_launch", Context.MODE_PRIVATE) }
    // Keyed on context, so bootstrapping runs when the gate first composes rather than on every
    // recomposition; the returned true is discarded.
    remember(context) {
        GigaamEngine.bootstrapRuntimeCapabilities(context)
        true
    }
    // Seeded from prefs once; later changes come from the permission callback or onContinue, which
    // write both the prefs and this state so the two stay in step.
    var firstLaunchComplete by remember { mutableStateOf(prefs.getBoolean("complete", false)) }
    var permissionError by remember { mutableStateOf(false) }
    val ready by GigaamEngine.isReady.collectAsState()
    val loading by GigaamEngine.isLoading.collectAsState()
    val status by GigaamEngine.status.collectAsState()
    val progress by GigaamEngine.progress.collectAsState()
    val error by GigaamEngine.error.collectAsState()
    val supportsLocalSpeech = DeviceCapabilities.supportsLocalSpeechRecognition
    // Limited mode only counts on 64-bit processes; while it holds, the setup screen is shown
    // whatever the permission or model state.
    val runtimeLimitedMode = DeviceCapabilities.is64BitProcess &&
        DeviceCapabilities.isRuntimeLimitedMode
    // isModelDownloaded is not observed, so it is re-queried whenever ready, loading or error
    // change, which are the moments a download may have finished or failed.
    val modelDownloaded = remember(ready, loading, error) {
        GigaamEngine.isModelDownloaded(context)
    }
    // shouldDownloadModel can only be true when modelDownloaded is, so the bracketed clause holds
    // in every case and init is called whenever local speech is supported and the engine is not
    // ready; the effect restarts when any key changes, for example when an error is set or
    // cleared.
    LaunchedEffect(firstLaunchComplete, supportsLocalSpeech, modelDownloaded, ready, error) {
        val shouldDownloadModel = firstLaunchComplete && modelDownloaded && error == null
        if (supportsLocalSpeech && !ready && (!shouldDownloadModel || modelDownloaded)) {
            GigaamEngine.init(context)
        }
    }
    // A grant records completion the same way onContinue does; a denial only sets permissionError,
    // so the setup screen shows its warning and continue can be pressed again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            prefs.edit().putBoolean("complete", true).apply()
            firstLaunchComplete = true
            permissionError = false
        } else {
            permissionError = true
        }
    }
    // Setup stays up if the flag is unset, in limited mode, or when local speech is supported, the
    // engine is not ready and the model is missing, failed or still loading. Example: supported,
    // not ready, model on disk, no error, not loading gives false, so the content shows while init
    // runs.
    if (!firstLaunchComplete || runtimeLimitedMode || (supportsLocalSpeech && (!ready && (!modelDownloaded || error != null || loading)))) {
        SpeechSetupScreen(
            palette = palette,
            ready = ready,
            loading = loading,
            status = status,
            progress = progress,
            error = error,
            supported = supportsLocalSpeech,
            permissionError = permissionError,
            onRetry = { GigaamEngine.retryAfterRuntimeLimitedMode(context) },
            onContinue = {
                if (!supportsLocalSpeech) {
                    // Without local speech support no permission is requested; completion is
                    // recorded directly.
                    prefs.edit().putBoolean("complete", true).apply()
                    firstLaunchComplete = true
                } else if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    prefs.edit().putBoolean("complete", true).apply()
                    firstLaunchComplete = true
                } else {
                    // The result arrives in the launcher callback above, which sets the flag only
                    // on grant.
                    launcher.launch(android.Manifest.permission.RECORD_AUDIO)
                }
            },
        )
        // Returning here means the coordinator and overlay are not created until the gate is
        // passed.
        return
    }
    val scope = rememberCoroutineScope()
    // A new coordinator is built whenever the context, the scope or the palette's tapBorder colour
    // changes.
    val coordinator = remember(context, scope, palette.tapBorder) {
        AndroidSpeechCoordinator(context, scope, palette.tapBorder)
    }
    CompositionLocalProvider(LocalSpeechCoordinator provides coordinator) {
        Box(Modifier.fillMaxSize()) {
            content()
            // Placed after content in the Box, so it draws on top of it.
            VoiceCaptureOverlay(
                phase = coordinator.phase.value,
                status = coordinator.status.value,
                accentColor = coordinator.accentColor.value,
                recipientName = coordinator.recipientName.value,
                palette = palette,
                onDismissFailure = coordinator::dismissFailure,
            )
        }
    }
}

@Composable
private fun SpeechSetupScreen(
    palette: ThemePalette,
    ready: Boolean,
    loading: Boolean,
    status: String,
    progress: Int,
    error: String?,
    supported: Boolean,
    permissionError: Boolean,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
) {
    val textColor = schemeTextColor(palette)
    val buttonTextColor = contrastingContentColor(palette.tapBorder)
    ConfigureSystemBars(palette.darkText)
    Box(Modifier.fillMaxSize().background(palette.background).navigationBarsPadding().padding(24.dp)) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("SAY&DO", color = palette.tapBorder, fontSize = 48.sp, fontWeight = FontWeight.Black)
            Text(
                "Локальное распознавание речи",
                modifier = Modifier.padding(top = 24.dp),
                color = textColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Модель GigaAM работает на устройстве. Аудио не отправляется во внешний сервис.",
                modifier = Modifier.padding(top = 12.dp, bottom = 28.dp),
                color = textColor.copy(alpha = 0.64f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = palette.roomsHeader.copy(alpha = 0.14f),
                border = BorderStroke(1.dp, palette.tapBorder.copy(alpha = 0.7f)),
            ) {
                Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Progress is capped at 99 until ready, so the bar shows 100 only once the
                    // engine reports ready; for example, 120 shows as 99 and -5 as 0.
                    val safeProgress = if (ready) 100 else progress.coerceIn(0, 99)
                    LinearProgressIndicator(
                        progress = { safeProgress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = palette.tapBorder,
                        trackColor = textColor.copy(alpha = 0.12f),
                    )
                    // Branch order matters: ready takes precedence over an error, and a blank
                    // status falls back to the placeholder only when not loading.
                    val message = when {
                        ready -> "Модель готова"
                        error != null -> "Ошибка загрузки модели"
                        loading -> status
                        else -> status.ifBlank { "Подготовка..." }
                    }
                    Text(message, modifier = Modifier.padding(top = 14.dp), color = if (error == null) textColor else palette.tapBorder, textAlign = TextAlign.Center)
                    Text("$safeProgress% · модель около 225 МБ", modifier = Modifier.padding(top = 5.dp), color = textColor.copy(alpha = 0.52f), fontSize = 12.sp)
                    if (permissionError) Text("Без разрешения микрофона голосовой ввод не работает", modifier = Modifier.padding(top = 10.dp), color = palette.tapBorder, fontSize = 12.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(14.dp))
                    // With an error a retry button is shown; when ready or unsupported, the
                    // continue button; while loading without an error, no button appears, so the
                    // user waits.
                    when {
                        // onRetry asks the engine to retry after limited mode via
                        // retryAfterRuntimeLimitedMode.
                        error != null -> OutlinedButton(onClick = onRetry) { Text("Повторить", color = palette.tapBorder) }
                        ready || !supported -> Button(
                            onClick = onContinue,
                            colors = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = buttonTextColor),
                        ) { Text(if (supported) "Разрешить микрофон и продолжить" else "Продолжить", fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}
