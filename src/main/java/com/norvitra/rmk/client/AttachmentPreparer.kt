/*
 * Prepares a picked image as a suspend callback: success stages the prepared image and empties the
 * caption, failure stores the exception message or a fixed fallback, and both outcomes end the
 * preparing state.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import kotlinx.coroutines.CoroutineScope

internal class AttachmentPreparer(
    private val image: PickedImage,
    private val pendingImage: MutableState<PreparedMatrixChatImage?>,
    private val pendingCaption: MutableState<String>,
    private val error: MutableState<String?>,
    private val imagePreparing: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching { prepareChatImage(image) }
        result.onSuccess {
            setPendingImage(pendingImage, it)
            setPendingCaption(pendingCaption, "")
        }
        result.onFailure {
            setError(error, it.message ?: "Не удалось обработать изображение")
        }
        // Reached after either outcome because runCatching captures the exception instead of
        // letting it escape.
        setImagePreparing(imagePreparing, false)
    }
}
