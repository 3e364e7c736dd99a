/*
 * Resolves a remote asset URL to a path in the app cache directory, downloading the asset only
 * when no cached copy exists. loadFile derives an id, a timestamp and a file type from the URL. It
 * then deletes cached entries for the same id that carry a different timestamp. Finally it returns
 * the cached path or streams a download through saveToFile, mapping each Resource to a FileResult.
 */
package com.calvirio.utils

import android.net.Uri
import com.calvirio.ZimmerApplication
import com.calvirio.network.FileDownloadRequest
import com.calvirio.network.FileType
import com.calvirio.network.Resource
import com.calvirio.network.saveToFile
import com.calvirio.network.toFileType
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

private const val DELIMITER = '_'

object AprimoFileRepository {

    private fun getFileCacheInfo(url: String): FileInfo {
        val uri = Uri.parse(url)
        // The id is the segment right after "assets". If "assets" is absent, indexOf gives -1, so
        // index 0 (the first segment) is taken; only an empty path falls back to a random UUID.
        val id = uri.pathSegments.getOrNull(uri.pathSegments.indexOf("assets") + 1)
            ?: UUID.randomUUID().toString()
        // A missing query value makes the timestamp "0".
        val ts = uri.getQueryParameter("") ?: "0"
        var fileType = uri.lastPathSegment?.split(*charArrayOf())?.lastOrNull()?.toFileType()

        // A missing or unrecognised extension becomes FileType.UNKNOWN, so every FileInfo has a
        // type.
        if (fileType == null) fileType = FileType.UNKNOWN

        return FileInfo(id, ts, fileType)
    }

    private fun deleteOldFiles(fileInfo: FileInfo?) {
        fileInfo ?: return

        val context = ZimmerApplication.app
        val directory = context.cacheDir
        if (!directory.exists() || !directory.isDirectory) {
            return
        }

        // Cached entries of the same asset whose timestamp differs are stale
        directory.listFiles { file ->
            val list = file.name.split(*charArrayOf())
            val idAndTsMatch = list.getOrNull(0).equals(fileInfo.id) &&
                list.getOrNull(2).equals(fileInfo.fileType.extension) &&
                !list.getOrNull(1).equals(fileInfo.ts)
            // Directories for the same id with another timestamp are removed whatever their
            // extension part.
            val folder = list.getOrNull(0).equals(fileInfo.id) &&
                !list.getOrNull(1).equals(fileInfo.ts) &&
                file.isDirectory
            idAndTsMatch || folder
        }?.forEach { it.deleteRecursively() }
    }

    fun deleteOldCacheFiles(): Int {
        val context = ZimmerApplication.app
        val directory = context.cacheDir
        if (!directory.exists() || !directory.isDirectory) {
            return 0
        }

        // The returned count is the number of matched entries, or 0 when the directory is missing
        // or listing fails.
        val files = directory.listFiles { file ->
            Regex("", RegexOption.IGNORE_CASE).matches(file.name)
        }

        files?.forEach { it.deleteRecursively() }

        return files?.size ?: 0
    }

    /**
     * Builds the base name without extension; for example, id "abc" and ts "5" give "abc_5".
     * getCachedFile appends the extension.
     */
    private fun getFileNameFromParts(parts: FileInfo?): String? = parts?.run { "${id}${DELIMITER}$ts" }

    private fun getCachedFile(fileName: String?, fileType: FileType): String? {
        if (fileName == null) return null

        val app = ZimmerApplication.app

        val file = File(app.cacheDir, "$fileName.${fileType.extension}").takeIf { it.exists() }

        return file?.path
    }

    fun loadFile(url: String?): Flow<FileResult> {
        // Null, empty and the literal text "null" are rejected with GenericVideoError before the
        // cache is touched.
        val asset = url.takeIf { it != "null" && it?.isNotEmpty() == true }
            ?: return flowOf(FileCacheError.GenericVideoError)

        val fileInfo = getFileCacheInfo(asset)

        // Cleanup runs before the lookup, so stale copies are removed whether or not the current
        // one is cached.
        deleteOldFiles(fileInfo)

        getCachedFile(getFileNameFromParts(fileInfo), fileInfo.fileType)?.let {
            return flowOf(FileResult.Success(it))
        } ?: run {
            // catch turns upstream exceptions into Resource.Error, so the returned flow ends with
            // a FileResult instead of throwing.
            return FileDownloadRequest.asFlow(asset).saveToFile(asset, fileInfo.fileType, getFileNameFromParts(fileInfo))
                .catch { throwable -> emit(Resource.Error(throwable.toZimmerError())) }
                .map { resource ->
                    when (resource) {
                        is Resource.Success -> {
                            FileResult.Success(resource.data)
                        }
                        is Resource.Error -> {
                            // A 401 maps to Timeout, 404 or 422 to GenericVideoError, and any
                            // other code to Other. Resources that are neither Success nor Error
                            // also give GenericVideoError.
                            when (resource.error.statusCode) {
                                401 -> FileCacheError.Timeout
                                404, 422 -> FileCacheError.GenericVideoError
                                else -> FileCacheError.Other
                            }
                        }
                        else -> FileCacheError.GenericVideoError
                    }
                }
        }
    }
}
