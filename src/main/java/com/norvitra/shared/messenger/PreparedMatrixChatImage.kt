package com.norvitra.shared.messenger

/**
 * A chat attachment: the bounded original, its thumbnail when one was made, and its BlurHash.
 */
class PreparedMatrixChatImage(
    val original: ProcessedMatrixImage,
    val thumbnail: ProcessedMatrixImage?,
    val blurHash: String,
)
