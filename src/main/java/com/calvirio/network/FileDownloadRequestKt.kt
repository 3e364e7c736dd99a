/*
 * Holds the download timeout and query key, plus a flow operator that writes downloaded bytes to a
 * cache file and emits the file's path.
 */
@file:JvmName("FileDownloadRequestKt")

package com.calvirio.network

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runInterruptible

/**
 * 3 * 60 * 1000 = 180000 ms, three minutes.
 */
const val FILE_TIMEOUT = 3 * 60 * 1000L
const val DESCRIPTOR = "Descriptor"

fun Flow<Resource<ByteArray>>.saveToFile(url: String, fileType: FileType, customFileName: String? = null): Flow<Resource<String>> =
        map {
            when (it) {
                is Resource.Success -> {
                    // Each Success overwrites any existing file with the same name; the blocking
                    // writes run on Dispatchers.IO via flowOn.
                    val file = FileDownloadRequest.fileFromUrlOrCustomFilename(url, fileType, customFileName)
                    val input = ByteArrayInputStream(it.data)
                    val output = runInterruptible { FileOutputStream(file) }
                    BufferedOutputStream(output).use { stream -> input.copyTo(stream) }
                    Resource.Success(file.path)
                }
                // Loading passes through unchanged; errors keep only their status code.
                Resource.Loading -> Resource.Loading
                is Resource.Error -> Resource.Error(ZimmerError(it.error.statusCode))
            }
        }.flowOn(Dispatchers.IO)
