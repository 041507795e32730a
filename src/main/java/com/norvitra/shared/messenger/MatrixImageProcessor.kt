/*
 * Contract that turns an image input into a prepared avatar or chat image.
 */
package com.norvitra.shared.messenger

interface MatrixImageProcessor {
    suspend fun prepareAvatar(image: MatrixImageInput): ProcessedMatrixImage
    suspend fun prepareChat(image: MatrixImageInput): PreparedMatrixChatImage
}
