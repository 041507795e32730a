/*
 * Reports whether this process can run local speech recognition. That needs a 64-bit process that
 * has not been switched into limited mode at runtime.
 */
package com.ralvalor.runtime

import android.os.Process

object DeviceCapabilities {
    private var runtimeLimitedMode: Boolean = false

    const val LIMITED_MODE_TITLE: String = "Голосовой ввод недоступен на этом устройстве"

    val is64BitProcess: Boolean
        get() = Process.is64Bit()

    val isRuntimeLimitedMode: Boolean
        get() = runtimeLimitedMode

    val supportsLocalSpeechRecognition: Boolean
        get() = is64BitProcess && !runtimeLimitedMode

    fun setRuntimeLimitedMode(
        enabled: Boolean,
        reason: String?,
    ) {
        // The flag lives in memory only, so it starts false in each new process.
        runtimeLimitedMode = enabled
    }
}
