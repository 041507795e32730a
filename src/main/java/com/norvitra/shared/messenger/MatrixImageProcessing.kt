package com.norvitra.shared.messenger

// Blurhash used for an image when no other one is available.
internal const val MATRIX_IMAGE_BLURHASH_FALLBACK = "L5H2EC=PM+yV0g-mq.wG9c010J}I"
