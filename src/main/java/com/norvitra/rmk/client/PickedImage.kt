/*
 * Holds a chosen image's raw bytes together with its file name and MIME type.
 */
package com.norvitra.rmk.client

data class PickedImage(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
)
