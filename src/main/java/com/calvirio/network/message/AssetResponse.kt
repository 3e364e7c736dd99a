/*
 * Gson model holding the single integer objectId read from a JSON response.
 */
package com.calvirio.network.message

import com.google.gson.annotations.SerializedName

data class AssetResponse(
    @SerializedName("objectId")
    val objectId: Int
)
