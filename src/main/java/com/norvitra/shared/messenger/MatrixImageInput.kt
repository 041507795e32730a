/*
 * Holds raw image bytes together with their file name and MIME type.
 */
package com.norvitra.shared.messenger

data class MatrixImageInput(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
)
