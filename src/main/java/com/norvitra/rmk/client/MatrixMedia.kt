/*
 * Turns Matrix media into Compose images. MatrixMediaImage fetches the bytes for an mxc URI
 * through the repository in the background, while EncodedBytesImage decodes bytes it is given.
 * Both draw nothing until a bitmap exists.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Loads Matrix media bytes from the client repository, decodes them and
 * renders the image. Nothing is shown while loading or if loading or decoding fails.
 */
@Composable
fun MatrixMediaImage(
    repository: ClientMediaRepository,
    mxcUri: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // Keyed on mxcUri, so a new URI starts from a fresh null state instead of the previous bitmap.
    val image = remember(mxcUri) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(mxcUri, repository) {
        // Cleared first so that a repository change hides the old bitmap while the reload runs.
        image.value = null
        if (mxcUri == null) return@LaunchedEffect
        // A failed fetch or decode becomes null, which keeps the image hidden.
        image.value = runCatching { repository.mediaBytes(mxcUri).decodeToImageBitmap() }.getOrNull()
    }
    image.value?.let {
        Image(bitmap = it, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
    }
}

@Composable
internal fun EncodedBytesImage(
    bytes: ByteArray?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // Decoding happens during composition. ByteArray keys compare by identity, so a new array with
    // equal contents is decoded again.
    val image = remember(bytes) { bytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() } }
    image?.let {
        Image(bitmap = it, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
    }
}
