/*
 * Uploads one file as a multipart/form-data POST through Volley and turns the JSON reply into an
 * object of the given class. When sending, Volley calls getHeaders and getBody; getBody asks
 * getByteData for the parts, writes each one framed by the boundary, then closes the body. The
 * reply goes through parseNetworkResponse, and deliverResponse or deliverError forward the outcome
 * to the two listeners given in the constructor. Subclasses can override getByteData to send other
 * parts.
 */
package com.calvirio.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.Logger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.util.UUID
import kotlin.math.min

open class VolleyMultipartRequest<O>(private val clazz : Class<O>,
                                     url: String,
                                     val path : String,
                                     private val fileType : FileType,
                                     val listener: Listener<O>,
                                     val error: Response.ErrorListener) :
        Request<O>(Method.POST, url, error) {
    /**
     * Made once per request, so getBodyContentType and getBody use the same separator.
     */
    private val boundary = UUID.randomUUID().toString()
    /**
     * The map is kept across calls, so repeated getHeaders calls overwrite the same keys rather
     * than adding new ones.
     */
    private var headers: MutableMap<String, String> = mutableMapOf()

    interface Listener<O> {
        fun onResponse(response: O)
    }

    inner class DataPart(var fileName: String, var content: ByteArray, var type: String)

    override fun getHeaders(): MutableMap<String, String> {
        /**
         * Matches the base URL ignoring case; a null or empty token leaves Authorization out.
         */
        if(url.startsWith(Fitworld.BASE_URL, true)) {
            //Auth and client headers are only sent to the app's own server
            EncryptedPreferences.jwt?.let { jwt ->
                if(jwt.isNotEmpty()) {
                    headers["Authorization"] = "Bearer $jwt"
                }
            }
            headers["Accept-Language"] = EncryptedPreferences.acceptLanguage
            headers["Client-Application"] = "PME"
        }
        return headers
    }

    override fun getBodyContentType(): String {
        return "multipart/form-data; boundary=$boundary"
    }

    override fun getBody(): ByteArray? {
        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)

        try {
            // populate file payload
            val params = getByteData()
            dataParse(dos, params)
            // The closing boundary ends the body. With an empty path there are no parts, and this
            // line is the whole body.
            dos.writeBytes("--$boundary--\r\n")
            return bos.toByteArray()
        } catch (e: IOException) {
            Logger.error(e)
        }
        // Reached only after an IOException, which is logged, so the request is then sent with no
        // body.
        return null
    }

    @Throws(IOException::class)
    protected open fun getByteData(): Map<String, DataPart> {
        val params = mutableMapOf<String, DataPart>()
        if(path.isNotEmpty()) {
            // The part is named FilePayLoad, and its file name is the text after the last slash,
            // for example report.pdf from /data/files/report.pdf.
            params["FilePayLoad"] = DataPart(path.split('/').last(), File(path).readBytes(), fileType.contentType)
        }
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<O> {
        return try {
            val gson = Gson()
            val parsed = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")))
            val base = gson.fromJson(parsed, BaseResponse::class.java)
            // The status checked is the one inside the JSON body, not the HTTP status. An invalid
            // or non-2xx body becomes a VolleyError carrying the raw response, and any exception
            // while parsing becomes a ParseError.
            if (base != null && base.isValid && base.statusCode in 200..299) {
                val resp = gson.fromJson(base.result, clazz)
                Response.success(resp, HttpHeaderParser.parseCacheHeaders(response))
            } else {
                Response.error(VolleyError(response))
            }
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: O) {
        listener.onResponse(response)
    }

    override fun deliverError(error: VolleyError) {
        this.error.onErrorResponse(error)
    }

    @Throws(IOException::class)
    private fun dataParse(dos: DataOutputStream, data: Map<String, DataPart>) {
        for ((key, value) in data) {
            buildDataPart(dos, key, value)
        }
    }

    @Throws(IOException::class)
    private fun buildDataPart(dos: DataOutputStream, fileKey: String, data: DataPart) {
        dos.writeBytes("--$boundary\r\n")
        dos.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", fileKey, data.fileName))
        dos.writeBytes(String.format("Content-Type: %s\r\n", data.type))
        dos.writeBytes("\r\n")
        val fileInputStream = ByteArrayInputStream(data.content)
        var bytesAvailable = fileInputStream.available()
        // Copies at most 1 MiB at a time: a 2.5 MiB file goes out as chunks of 1, 1 and 0.5 MiB.
        // Empty content writes nothing, because the first read returns 0.
        val maxBufferSize = 1024 * 1024
        var bufferSize = min(bytesAvailable, maxBufferSize)
        val buffer = ByteArray(bufferSize)
        var bytesRead = fileInputStream.read(buffer, 0, bufferSize)
        while (bytesRead > 0) {
            dos.write(buffer, 0, bufferSize)
            bytesAvailable = fileInputStream.available()
            bufferSize = min(bytesAvailable, maxBufferSize)
            bytesRead = fileInputStream.read(buffer, 0, bufferSize)
        }
        dos.writeBytes("\r\n")
    }
}
