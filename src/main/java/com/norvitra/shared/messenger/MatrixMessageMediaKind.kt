/*
 * Separates image media from any other attached file; only these two kinds exist.
 */
package com.norvitra.shared.messenger

enum class MatrixMessageMediaKind { Image, File }
