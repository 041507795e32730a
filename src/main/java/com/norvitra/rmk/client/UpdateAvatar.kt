/*
 * Prepares and uploads a picked avatar, then passes the string from setOwnAvatar to
 * onAvatarChanged, or stores the error message with a fallback.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState

internal suspend fun updateAvatar(
    onAvatarChanged: (String) -> Unit,
    activeRepository: ClientMediaRepository,
    picked: PickedImage,
    avatarError: MutableState<String?>,
    avatarUploading: MutableState<Boolean>,
) {
    runCatching {
        val prepared = prepareAvatarImage(picked)
        activeRepository.setOwnAvatar(prepared)
    }.onSuccess(onAvatarChanged)
        .onFailure { exception ->
            avatarError.value = exception.message ?: "Не удалось сохранить аватар"
        }
    // This runs after either outcome, so the uploading flag clears on both success and failure.
    avatarUploading.value = false
}
