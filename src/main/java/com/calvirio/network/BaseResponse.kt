/*
 * Holds the response envelope that Gson fills from JSON: validity flag, status code, result or
 * error payloads, an error message and validation errors.
 */
package com.calvirio.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Result and ErrorResult are kept as raw JsonElement trees, unparsed here.
 */
data class BaseResponse
(
        @SerializedName("IsValid")
        val isValid: Boolean = false,

        @SerializedName("StatusCode")
        val statusCode: Int = 0,

        @SerializedName("Result")
        val result: JsonElement? = null,

        @SerializedName("ErrorResult")
        val errorResult: JsonElement? = null,

        @SerializedName("ErrorMessage")
        val errorMessage: String? = null,

        @SerializedName("ValidationErrors")
        val validationErrors: ArrayList<ValidationError>? = null)
