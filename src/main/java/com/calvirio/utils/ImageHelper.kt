/*
 * Decodes an image file, turns it upright using its EXIF orientation, shrinks it and writes the
 * result to a new temp file, returning that file's path. Avatars become a 512x512 centre-cropped
 * PNG. Message images keep their aspect ratio with the long side at most 1920 and are saved as
 * JPEG at quality 80. Both entry points delete the source file and return an empty string when the
 * source is missing or cannot be decoded. A separate helper builds cropped video thumbnails.
 */
package com.calvirio.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.Size

import androidx.exifinterface.media.ExifInterface

import com.calvirio.network.FileType
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation

import java.io.File
import java.io.FileOutputStream

private const val THUMBNAIL_WIDTH = 512

private const val THUMBNAIL_HEIGHT = 512

private const val MESSAGE_MAX_DIMEN = 1920

object ImageHelper {
    @JvmStatic
    fun prepareAvatarImage(path: String) = File(path).takeIf { it.exists() }?.let {
        rotate(path)?.let { bitmap ->
            ThumbnailUtils
                .extractThumbnail(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT)
                .also { _ ->
                    it.delete()
                }
                .let { bitmap ->
                    compress(bitmap, FileType.PNG, 100, "avatar")
                }
        }
    } ?: ""

    @JvmStatic
    fun prepareMessageImage(path: String) = File(path).takeIf { it.exists() }?.let {
        rotate(path)?.let { bitmap ->
            scale(bitmap, MESSAGE_MAX_DIMEN)
                .also { _ ->
                    it.delete()
                }
                .let { bitmap ->
                    compress(bitmap, FileType.JPEG, 80, "message")
                }
        }
    } ?: ""

    /**
     * Maps the EXIF orientation tag to the matrix that undoes it; a missing file or an absent tag,
     * read as 0, yields the identity.
     */
    @JvmStatic
    fun getExifRotation(path: String): Matrix =
        File(path).let { file ->
            if (!file.exists()) Matrix()
            else {
                when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Matrix().apply { setScale(-1f, 1f) }
                    // Mirrored orientations rotate first, then postScale mirrors the result
                    // horizontally.
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> Matrix().apply {
                        setRotate(180f)
                        postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSPOSE -> Matrix().apply {
                        setRotate(90f)
                        postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> Matrix().apply {
                        setRotate(-90f)
                        postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> Matrix().apply { setRotate(180f) }
                    ExifInterface.ORIENTATION_ROTATE_90 -> Matrix().apply { setRotate(90f) }
                    ExifInterface.ORIENTATION_ROTATE_270 -> Matrix().apply { setRotate(-90f) }
                    // ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_UNDEFINED
                    else -> Matrix()
                }
            }
        }

    /**
     * Returns null when the file cannot be decoded; otherwise returns a filtered copy with the
     * EXIF matrix applied, so later width and height refer to the upright image.
     */
    @JvmStatic
    fun rotate(path: String) = BitmapFactoryInstrumentation.decodeFile(path).let { bitmap ->
        val matrix = getExifRotation(path)
        when (bitmap) {
            null -> null
            else -> Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }

    /**
     * Example: 4000x3000 with a limit of 1920 takes the landscape branch, giving 1920 by
     * 1920/4000*3000 = 1440; 1000x3000 gives 640x1920. Squares take the else branch, images within
     * the limit come back unchanged, and toInt truncates any fraction.
     */
    @JvmStatic
    fun scale(bitmap: Bitmap, maxDimen: Int): Bitmap {
        return when {
            bitmap.height > maxDimen || bitmap.width > maxDimen -> {
                val (width, height) = when {
                    bitmap.width > bitmap.height -> maxDimen.toFloat() to (maxDimen.toFloat() / bitmap.width.toFloat()) * bitmap.height.toFloat()
                    else -> (maxDimen.toFloat() / bitmap.height.toFloat()) * bitmap.width.toFloat() to maxDimen.toFloat()
                }
                Bitmap.createScaledBitmap(bitmap, width.toInt(), height.toInt(), true)
            }
            else -> bitmap
        }
    }

    /**
     * fileName is the temp-file prefix and must be at least three characters or createTempFile
     * throws. The created file normally exists, so the path branch is the usual one. Any FileType
     * other than PNG is written as JPEG, and PNG ignores the quality value.
     */
    @JvmStatic
    fun compress(bitmap: Bitmap, fileType: FileType, quality: Int, fileName: String) = File.createTempFile(fileName, ".${fileType.extension}").let { file ->
        val type = if (fileType == FileType.PNG) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        if (file.exists()) {
            val os = FileOutputStream(file)
            bitmap.compress(type, quality, os)
            os.close()
            file.absolutePath
        } else ""
    }


    /**
     * Q and later use the File and Size call, older versions the path-based MINI_KIND call. Either
     * result is then centre-cropped to 320x320, so width and height only affect the first step.
     */
    @Suppress("DEPRECATION")
    fun createVideoThumbnail(file: File, width: Int = THUMBNAIL_WIDTH, height: Int = THUMBNAIL_HEIGHT) = ThumbnailUtils.extractThumbnail(when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> ThumbnailUtils.createVideoThumbnail(file, Size(width, height), null)
        else -> ThumbnailUtils.createVideoThumbnail(file.absolutePath, MediaStore.Video.Thumbnails.MINI_KIND)
    }, 320, 320)
}
