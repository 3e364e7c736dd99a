/*
 * Read-only view of a prepared request, which JsonRequest takes by delegation: retry settings,
 * serializers, encoded body, URL, headers and the status codes left out of error logs.
 */
package com.calvirio.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

interface RequestData<O, E> {
    val backOffRate: Float
    val maxNumRetries: Int
    val originatingStackTrace: Exception
    val skipBaseResponse: Boolean
    val timeout: Int

    val jsonFormat: Json
    val serializer: KSerializer<O>
    val errorSerializer: KSerializer<E>
    val bodyBytes: ByteArray

    val fullUrl: String
    val queryParams: Map<String, String>
    val capturedHeaders: Map<String, String>

    val logExcludeCodes: List<Int>
}
