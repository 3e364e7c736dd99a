package com.calvirio.network.config

import com.google.gson.annotations.SerializedName

/**
 * One name/value setting of the country configuration, e.g. SupportPhone.
 */
data class CountryConfig(
    @SerializedName("name")
    val name: String,
    @SerializedName("value")
    val value: String
)
