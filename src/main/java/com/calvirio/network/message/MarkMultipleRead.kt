/*
 * Gson body whose messageIds list serializes under the JSON key messageUserIdList.
 */
package com.calvirio.network.message

import com.google.gson.annotations.SerializedName

data class MarkMultipleRead(
    @SerializedName("messageUserIdList")
    val messageIds: List<String>
)
