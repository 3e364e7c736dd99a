/*
 * Immutable value pairing an id and a ts string with its FileType.
 */
package com.calvirio.utils

import com.calvirio.network.FileType

data class FileInfo(val id: String, val ts: String, val fileType : FileType)
