/*
 * Gson body for setting the language, which sends the id under the key "language".
 */
package com.calvirio.network.config

import com.google.gson.annotations.SerializedName

data class LanguagePost(
    @SerializedName("language") val languageId: Int
)
