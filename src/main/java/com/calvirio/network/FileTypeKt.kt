@file:JvmName("FileTypeKt")

package com.calvirio.network

/**
 * Matching is exact and case-sensitive; the first matching object wins, and null means none
 * matched.
 */
fun String.toFileType(): FileType? =
     FileType::class.sealedSubclasses.firstOrNull {
        it.objectInstance?.extension == this
    }?.objectInstance

fun String.toFileTypeByContent(): FileType? =
    FileType::class.sealedSubclasses.firstOrNull {
        it.objectInstance?.contentType == this
    }?.objectInstance

/**
 * True only for content types of objects flagged isImage.
 */
// Plain-call form of the extension below.
@JvmName("isImageContentType")
fun isImage(contentType: String) = contentType.isImage()

fun FileType.isImage() = isImage

fun String.isImage(): Boolean =
    FileType::class.sealedSubclasses.filter {
        it.objectInstance?.isImage == true
    }.any {
        it.objectInstance?.contentType == this
    }
