/*
 * Scales a bitmap so it covers the requested output size, with z multiplying that scale, then
 * shifts it so the point at the x and y percentages in settings sits as near the output center as
 * the image edges allow. Equality and the digested bytes both depend on the settings. The result
 * is drawn into a bitmap taken from the pool, under a lock that is real only on the listed device
 * models.
 */
package app.image2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build

import ba.g_2
import ba.y_2

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import animation.FocalData

internal class FocalCropTransformation(private val settings: FocalData?) : g_2() {

    companion object {
        private val idBytes = "com.fentavio.peltedor.util.ui.FocalTransformation".toByteArray(s9.b_2.a)
    }

    private val paint = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Only these models take a real lock around drawing; all others use a no-op lock.
    private val renderLock: Lock = if (HashSet(listOf("XT1085", "XT1092", "XT1093", "XT1094", "XT1095",
            "XT1096", "XT1097", "XT1098", "XT1031", "XT1028", "XT937C", "XT1032", "XT1008", "XT1033", "XT1035",
            "XT1034", "XT939G", "XT1039", "XT1040", "XT1042", "XT1045", "XT1063", "XT1064", "XT1068", "XT1069",
            "XT1072", "XT1077", "XT1078", "XT1079")).contains(Build.MODEL)) {
        // The lock is per instance, so it only serializes draws made by this transformation.
        ReentrantLock()
    } else {
        NoOpLock()
    }

    override fun equals(other: Any?): Boolean = other is FocalCropTransformation && other.settings == settings

    /**
     * Every instance returns the same hash, which stays consistent with equals because equal
     * instances hash alike.
     */
    override fun hashCode(): Int = -1510458026

    override fun b(digest: MessageDigest) {
        // The fixed bytes and the effective focal values are digested.
        digest.update(idBytes)
        // Three 4-byte floats fill the 12 bytes. The fallbacks match those in c, so null settings
        // digest the same as x=50, y=50, z=1.
        digest.update(
            ByteBuffer.allocate(12)
                .putFloat(settings?.x ?: 50.0F)
                .putFloat(settings?.y ?: 50.0F)
                .putFloat(settings?.z ?: 1.0f)
                .array()
        )
    }

    override fun c(pool: v9.d_2, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val modifier = settings?.z ?: 1.0f
        // Taking the larger ratio makes the scaled image cover both output dimensions. Example:
        // 200x100 into 100x100 gives ratios 0.5 and 1.0, so the scale is 1.0.
        val scaleFactor: Float = if (toTransform.height == 0 && toTransform.width == 0) {
            1.0f
        } else {
            val widthScale = outWidth.toFloat() / toTransform.width.toFloat()
            val heightScale = outHeight.toFloat() / toTransform.height.toFloat()
            if (widthScale > heightScale) {
                widthScale
            } else {
                heightScale
            }
        } * modifier

        val modifiedScaledWidth = toTransform.width.toFloat() * (settings?.x ?: 50.0F) / 100F * scaleFactor
        val modifiedScaledHeight = toTransform.height.toFloat() * (settings?.y ?: 50.0F) / 100F * scaleFactor

        val scaledWidth = toTransform.width * scaleFactor
        val scaledHeight = toTransform.height * scaleFactor

        // The focal offset is clamped between 0 and outWidth - scaledWidth, so no image edge moves
        // inside the output. In the 200x100 example with x=50, dx = max(min(50 - 100, 0), -100) =
        // -50. With x=100, dx is -100, and with x=0 it is 0.
        val dx = maxOf(minOf(outWidth.toFloat() / 2f - modifiedScaledWidth, 0f), outWidth - scaledWidth)
        val dy = maxOf(minOf(outHeight.toFloat() / 2f - modifiedScaledHeight, 0f), outHeight - scaledHeight)

        val newMatrix = Matrix().apply {
            setScale(scaleFactor, scaleFactor)
            postTranslate(dx, dy)
        }

        // Bitmap.config can be null, and ARGB_8888 is used then.
        val targetConfig: Bitmap.Config = toTransform.config ?: Bitmap.Config.ARGB_8888
        val outBitmap: Bitmap = pool.d(outWidth, outHeight, targetConfig)
        y_2.p(toTransform, outBitmap)

        return renderLock.withLock {
            val canvas = Canvas(outBitmap)
            canvas.drawBitmap(toTransform, newMatrix, paint)
            // This detaches the output bitmap from the canvas before it is returned.
            canvas.setBitmap(null)
            outBitmap
        }
    }

}
