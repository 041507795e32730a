/*
 * Prepares a picked image for avatar or chat use by converting it to processor input and handing
 * it to one shared processor.
 */
package com.norvitra.rmk.client

import com.norvitra.shared.messenger.AndroidMatrixImageProcessor
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import com.norvitra.shared.messenger.ProcessedMatrixImage

/**
 * Created once at file level and reused by both functions.
 */
private val matrixImageProcessor: AndroidMatrixImageProcessor = AndroidMatrixImageProcessor()

suspend fun prepareAvatarImage(image: PickedImage): ProcessedMatrixImage =
    matrixImageProcessor.prepareAvatar(image.toMatrixImageInput())

suspend fun prepareChatImage(image: PickedImage): PreparedMatrixChatImage =
    matrixImageProcessor.prepareChat(image.toMatrixImageInput())
