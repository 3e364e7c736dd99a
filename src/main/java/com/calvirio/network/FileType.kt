/*
 * Pairs each supported file extension with a content type and an image flag as sealed singleton
 * objects; UNKNOWN has an empty content type.
 */
package com.calvirio.network

sealed class FileType(val extension: String, val contentType: String, val isImage: Boolean = false) {

    object EPUB : FileType("epub", "application/octet-stream")
    object MP4 : FileType("mp4", "video/mp4")
    object PNG : FileType("png", "image/png", true)
    object JPEG : FileType("jpeg", "image/jpeg", true)
    object UNKNOWN : FileType("unk", "")
}
