/*
 * Launches the system content picker for any image type and turns the returned URI into a
 * PickedImage holding the image's bytes, display name and MIME type. The launcher's result goes
 * through readPickedImage, and onPicked runs only when a URI came back and reading it succeeded.
 */
package com.norvitra.rmk.client

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Opens the system's image picker; the chosen image comes back as its bytes. */
@Composable
internal fun rememberGalleryPicker(onPicked: (PickedImage) -> Unit): () -> Unit {
    val context = LocalContext.current
    // A cancelled pick gives a null URI, and a failed read returns null. In both cases onPicked is
    // not called.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { readPickedImage(context, it) }?.let(onPicked)
    }
    return { launcher.launch("image/*") }
}

/**
 * Any exception, including the !! on a null stream, yields null. The name falls back from the
 * provider's display name to the URI's last path segment, then to a fixed default. The type falls
 * back to JPEG.
 */
internal fun readPickedImage(context: Context, uri: Uri): PickedImage? = runCatching {
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "image.jpg"
    PickedImage(bytes, name, resolver.getType(uri) ?: "image/jpeg")
}.getOrNull()
