/*
 * Holds two no-argument callbacks, one opening the gallery and one the camera.
 */
package com.norvitra.rmk.client

class AttachmentPickerHandle(
    val openGallery: () -> Unit,
    val openCamera: () -> Unit,
)
