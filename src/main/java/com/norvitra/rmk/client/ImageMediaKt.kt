package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixImageInput

/**
 * Used as the blurhash when no computed one is available.
 */
const val MATRIX_IMAGE_BLURHASH_FALLBACK: String = "L5H2EC=PM+yV0g-mq.wG9c010J}I"

fun PickedImage.toMatrixImageInput(): MatrixImageInput = MatrixImageInput(
    bytes = bytes,
    fileName = fileName,
    mimeType = mimeType,
)
