/*
 * Pairs a zip archive entry with an output File.
 */
package com.calvirio.utils

import java.io.File
import java.util.zip.ZipEntry

data class ZipIO(
    val entry: ZipEntry,
    val output: File,
)
