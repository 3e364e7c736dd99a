/*
 * Extracts a zip archive into a directory beside it, named after the file with its extension
 * removed, creating directories as needed and copying each file entry. Entries are filtered while
 * the sequence is walked and then streamed to disk. The result is null only when the archive does
 * not exist.
 */
@file:JvmName("EpubHelperKt")

package com.calvirio.utils

import java.io.File
import java.util.zip.ZipFile

internal fun unzip(file: File): String? {
    if (!file.exists()) {
        return null
    }

    // Only the extension text is removed, so /c/book.epub extracts into /c/book. with the dot
    // kept.
    val destinationDirectory = File(file.path.removeSuffix(file.extension).trimEnd(*charArrayOf()))
    destinationDirectory.mkdirs()
    // The trailing separator makes the prefix check exact: the root /c/book./ rejects a sibling
    // path such as /c/book.x/f.
    val destinationRoot = destinationDirectory.canonicalPath + File.separator

    ZipFile(file).use { zipFile ->
        zipFile.entries()
            .asSequence()
            .mapNotNull { zipEntry ->
                val targetFile = File("${destinationDirectory.absolutePath}${File.separator}${zipEntry.name}")
                when {
                    // Skips entries whose names would resolve outside the destination directory
                    !targetFile.canonicalPath.startsWith(destinationRoot) -> null
                    zipEntry.isDirectory -> {
                        targetFile.mkdirs()
                        null
                    }
                    else -> {
                        targetFile.parentFile?.let {
                            if (!it.exists()) {
                                it.mkdirs()
                            }
                        }
                        ZipIO(zipEntry, targetFile)
                    }
                }
            }
            .forEach { (zipEntry, targetFile) ->
                zipFile.getInputStream(zipEntry).use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
    }

    return destinationDirectory.absolutePath
}
