/*
 * Resolves an attachment URL to a local file path as a flow of Resource values. A file already on
 * disk is reused; otherwise the file is downloaded and saved.
 */
package com.calvirio.messages

import com.calvirio.network.FileDownloadRequest
import com.calvirio.network.FileType
import com.calvirio.network.Resource
import com.calvirio.network.message.Message
import com.calvirio.network.saveToFile
import com.calvirio.utils.toZimmerError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf

object MediaHelper {

    fun getFileKey(message: Message) = "attachment" + message.messageId

    fun getMediaUri(url: String, fileType: FileType, fileKey: String? = null): Flow<Resource<String>> {
        val file = FileDownloadRequest.fileFromUrlOrCustomFilename(url, fileType, fileKey)

        // An existing file skips the download, and the flow emits one Success with its absolute
        // path.
        val fileObservable = if (file.exists()) flowOf(Resource.Success(file.absolutePath)) else null

        // The catch covers only the download-and-save chain, turning its failures into an emitted
        // Resource.Error.
        return fileObservable ?: FileDownloadRequest.asFlow(url).saveToFile(url, fileType, fileKey)
            .catch { throwable -> emit(Resource.Error(throwable.toZimmerError())) }
    }
}
