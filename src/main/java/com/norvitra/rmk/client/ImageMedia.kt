/*
 * Copies a picked image's bytes, file name and MIME type into processor input.
 */
package com.norvitra.rmk.client

import com.norvitra.shared.messenger.MatrixImageInput

fun PickedImage.toMatrixImageInput(): MatrixImageInput = MatrixImageInput(
    bytes = bytes,
    fileName = fileName,
    mimeType = mimeType,
)
