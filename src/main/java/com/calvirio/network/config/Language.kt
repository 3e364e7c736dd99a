/*
 * Gson model for one language entry, with its id and code.
 */
package com.calvirio.network.config

import com.google.gson.annotations.SerializedName

data class Language(
        @SerializedName("id") val languageId: Int,
        @SerializedName("code") val code: String
)
