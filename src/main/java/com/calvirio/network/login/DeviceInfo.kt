/*
 * Carries the device and app details that Gson serializes into the login request, each field under
 * the JSON name given by its SerializedName annotation.
 */
package com.calvirio.network.login

import com.google.gson.annotations.SerializedName

/**
 * All fields are private, so other code cannot read them; operatingSystem defaults to "android"
 * and deviceProperties defaults to null.
 */
data class DeviceInfo(
        @SerializedName("deviceModel")
        private val deviceModel: String,
        @SerializedName("deviceModelFullName")
        private val deviceModelFullName: String,
        @SerializedName("deviceModelId")
        private val deviceModelId: String,
        @SerializedName("deviceVendor")
        private val deviceVendor: String,
        @SerializedName("vendorId")
        private val vendorId: String,
        @SerializedName("appVersion")
        private val appVersion: String,
        @SerializedName("operatingSystem")
        private val operatingSystem: String = "android",
        @SerializedName("operatingSystemVersion")
        private val operatingSystemVersion: String,
        @SerializedName("deviceProperties")
        private val deviceProperties: List<DeviceProperties>? = null
)
