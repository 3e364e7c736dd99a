/*
 * Uploads daily step counts to the healthkit-summary endpoint. postSummaryData turns each map
 * entry into a SummaryRecord and stamps the batch with the current time as lastDate. It then posts
 * the batch without retry and calls completion from the response listener.
 */
package com.calvirio.network.stats

import com.google.gson.annotations.SerializedName
import com.calvirio.network.ZimmerRequest
import com.calvirio.utils.DateHelper
import java.util.Date
import java.util.HashMap

class SummaryDataApi {

    data class SummaryData(
        @SerializedName("lastDate")
        val lastDate: String,
        @SerializedName("data")
        val data: List<SummaryRecord>,
    )

    data class SummaryRecord(
        @SerializedName("perDate")
        val date: String,

        @SerializedName("dataValue")
        val value: String,

        @SerializedName("type")
        val type: String = "Steps",
    )

    companion object {

        @JvmStatic
        fun postSummaryData(
            stepData: HashMap<Long, Int>,
            completion: () -> Unit
        ) {
            // lastDate uses DATE_HEALTH_KIT_FORMAT, while each record date uses DATE_FORMAT.
            val lastDate = DateHelper.DATE_HEALTH_KIT_FORMAT.format(Date())

            val data = SummaryData(
                lastDate = lastDate,
                data = stepData.entries.map {
                    // Each key goes through DATE_FORMAT and each count becomes a string, so type
                    // keeps its default.
                    SummaryRecord(
                        date = DateHelper.DATE_FORMAT.format(it.key),
                        value = it.value.toString()
                    )
                }
            )

            ZimmerRequest(Any::class.java, Any::class.java)
                .setListener(object : ZimmerRequest.Listener<Any> {
                    // completion runs only here; nothing in this method calls it for other
                    // outcomes.
                    override fun onResponse(response: Any) {
                        completion()
                    }
                })
                .setBody(data)
                .noRetry(30000)
                .post("stats/patient:healthkit-summary-data")
        }
    }
}
