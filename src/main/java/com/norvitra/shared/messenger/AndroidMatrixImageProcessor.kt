/*
 * Runs on Dispatchers.Default, so decoding, scaling and compression stay off the caller's thread.
 * Each entry point decodes the bytes once and then passes bitmaps through scaleDown and encode.
 * prepareAvatar crops before it scales. prepareChat scales the same decoded bitmap three ways: for
 * the original, for the thumbnail, and for the BlurHash input. Every output gets a ".jpg" name
 * from jpegName and the "image/jpeg" type.
 */
package com.norvitra.shared.messenger

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.trbl.blurhash.BlurHash
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes picked image bytes with Android's BitmapFactory, bounds the size and writes JPEG. A chat
 * image also gets a thumbnail and a BlurHash; an avatar is cropped to a centred square.
 */
class AndroidMatrixImageProcessor : MatrixImageProcessor {
    override suspend fun prepareAvatar(image: MatrixImageInput): ProcessedMatrixImage = withContext(Dispatchers.Default) {
        val bitmap = decode(image)
        val side = min(bitmap.width, bitmap.height)
        // The crop is centred on the longer axis. For example, 400x300 gives a side of 300 and
        // offsets (50, 0).
        val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        // A square smaller than 512 is kept at its size and never enlarged.
        encode(scaleDown(square, AVATAR_SIDE), image.fileName)
    }

    override suspend fun prepareChat(image: MatrixImageInput): PreparedMatrixChatImage = withContext(Dispatchers.Default) {
        val bitmap = decode(image)
        val original = encode(scaleDown(bitmap, CHAT_MAX_SIDE), image.fileName)
        // The test uses the decoded size, not the scaled original. A 400x300 image gets a 320x240
        // thumbnail, and a 300x200 image gets none, so the thumbnail is null.
        val thumbnail = if (max(bitmap.width, bitmap.height) > THUMBNAIL_MAX_SIDE) {
            // For "photo.png" this gives "thumbnail-photo.jpg". Passing that through jpegName
            // again inside encode leaves it unchanged.
            encode(scaleDown(bitmap, THUMBNAIL_MAX_SIDE), "thumbnail-" + jpegName(image.fileName))
        } else {
            null
        }
        PreparedMatrixChatImage(original, thumbnail, blurHash(bitmap))
    }

    /**
     * BitmapFactory returns null for bytes it cannot read, and that null is raised out of
     * prepareAvatar or prepareChat as an IllegalStateException.
     */
    private fun decode(image: MatrixImageInput): Bitmap =
        BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size)
            ?: throw IllegalStateException("Не удалось прочитать изображение")

    /**
     * An image already within maxSide is returned as the same object. Otherwise both sides shrink
     * by one ratio: 1600x1200 with maxSide 320 uses ratio 0.2 and gives 320x240. A 4000x2 strip
     * would round to 0 and is kept at 1.
     */
    private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longest = max(bitmap.width, bitmap.height)
        if (longest <= maxSide) return bitmap
        val ratio = maxSide.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).roundToInt().coerceAtLeast(1),
            (bitmap.height * ratio).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    private fun encode(bitmap: Bitmap, fileName: String): ProcessedMatrixImage {
        val out = ByteArrayOutputStream()
        // compress returns false when it fails, and check turns that into an
        // IllegalStateException.
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) { "Не удалось сжать изображение" }
        return ProcessedMatrixImage(out.toByteArray(), jpegName(fileName), "image/jpeg", bitmap.width, bitmap.height)
    }

    /**
     * "scan.v2.png" becomes "scan.v2.jpg", and "scan" becomes "scan.jpg". ".png" leaves a blank
     * base and becomes "image.jpg".
     */
    private fun jpegName(fileName: String): String =
        fileName.substringBeforeLast('.').ifBlank { "image" } + ".jpg"

    /**
     * Any failure while reading pixels or encoding yields MATRIX_IMAGE_BLURHASH_FALLBACK instead
     * of failing the whole image. The arguments 4 and 3 are the horizontal and vertical component
     * counts.
     */
    private fun blurHash(bitmap: Bitmap): String = runCatching {
        val small = scaleDown(bitmap, BLURHASH_SIDE)
        val pixels = IntArray(small.width * small.height)
        small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
        BlurHash.encode(pixels, small.width, small.height, 4, 3)
    }.getOrNull() ?: MATRIX_IMAGE_BLURHASH_FALLBACK

    /**
     * The sides are limits on the longest edge in pixels. JPEG_QUALITY is on the 0 to 100 scale of
     * Bitmap.compress.
     */
    private companion object {
        const val CHAT_MAX_SIDE = 1600
        const val THUMBNAIL_MAX_SIDE = 320
        const val AVATAR_SIDE = 512
        const val BLURHASH_SIDE = 32
        const val JPEG_QUALITY = 85
    }
}
