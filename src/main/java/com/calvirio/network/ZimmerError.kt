/*
 * Carries a failure's status code, message and whatever response or Volley data was available. The
 * negative constants are status codes that name kinds of failure.
 */
package com.calvirio.network

import com.android.volley.NetworkResponse
import com.android.volley.VolleyError

class ZimmerError<out E> (
    var statusCode : Int = 0,
    var message : String? = null,
    var base : BaseResponse? = null,
    var response : @UnsafeVariance E? = null,
    var networkResponse : NetworkResponse? = null,
    var volleyError : VolleyError? = null,
    // Other names callers use: cause for volleyError, data and screen for response.
    cause : VolleyError? = null,
    data : E? = null,
    screen : E? = null
) {
    /**
     * Fills the main fields from the other names when they are left null. For example,
     * ZimmerError(404, data = x) ends with response = x, and an explicit response wins over data
     * and screen.
     */
    init {
        volleyError = volleyError ?: cause
        response = response ?: data ?: screen
    }

    companion object {
        const val ERROR_UNKNOWN = -1
        const val ERROR_NETWORK_STACK = -2
        const val ERROR_JSON_PARSING = -3
        const val ERROR_NO_BASE = -4
        const val ERROR_ENCODING = -5
        const val ERROR_NO_JWT = -6
        const val ERROR_JWT_DATA = -7
        const val ERROR_NO_URL = -8
        const val ERROR_DATE_TIME_PARSE = -9
        const val ERROR_NO_SURGERY_DATE = -10
        const val ERROR_NO_PATIENT_ID = -11
        const val ERROR_NO_PATIENT = -12
        const val ERROR_EMPTY_RESPONSE = -13
    }
}
