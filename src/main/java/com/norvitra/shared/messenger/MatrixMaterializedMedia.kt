/*
 * Immutable description of a message attachment: its kind, mxc URI, optional thumbnail, file name
 * and optional size and dimensions.
 */
package com.norvitra.shared.messenger

data class MatrixMaterializedMedia(
    val kind: MatrixMessageMediaKind,
    val mxcUri: String,
    val thumbnailMxcUri: String? = null,
    val fileName: String,
    val mimeType: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val size: Long? = null,
)
