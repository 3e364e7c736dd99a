/*
 * Holds the optional message read from a JSON field named Message.
 */
package com.calvirio.network

import com.google.gson.annotations.SerializedName

data class ValidationError(@SerializedName("Message") val message: String? = null)
