/*
 * Wraps a ZimmerError in a VolleyError so it can be thrown and caught.
 */
package com.calvirio.network

import com.android.volley.VolleyError

class ZimmerNetworkError(val error : ZimmerError<Any?>, cause : Exception? = null) : VolleyError(cause)
