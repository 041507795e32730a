package com.norvitra.shared.messenger

/**
 * An image ready for upload: encoded bytes with their file name, MIME type and pixel size.
 */
class ProcessedMatrixImage(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
    val width: Int,
    val height: Int,
)
