/*
 * Fetches the latest statistics dates and exposes them as LiveData that a caller observes. It
 * first emits Loading. A successful response is turned into midnight of the day after the latest
 * steps date, and request or parse failures are emitted as Error.
 */
package com.calvirio.network.stats

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.utils.DateHelper
import com.calvirio.utils.Logger
import java.text.ParseException
import java.util.Calendar
import java.util.Date

class LastDateApi {

    companion object {
        @JvmStatic
        fun lastDate(): LiveData<Resource<Date>> {
            val liveData = MutableLiveData<Resource<Date>>()

            // postValue hands the value to the main thread later, so it can also be called from
            // the request callbacks.
            liveData.postValue(Resource.Loading)

            val listener = object : ZimmerRequest.Listener<StatisticLastDates> {
                override fun onResponse(response: StatisticLastDates) {
                    try {
                        // The steps date string is parsed with the shared DateHelper format; a
                        // ParseException goes to the catch below.
                        DateHelper.DATE_TIME_FORMAT.parse(response.latestDates.steps.latestDate)?.let { stepsDate ->
                            val calendar = Calendar.getInstance().apply {
                                // The time of day is cleared and one day is added, so a steps date
                                // of day D at 14:30 becomes 00:00 on day D+1, the first instant
                                // after the stored steps data.
                                time = stepsDate
                                set(Calendar.HOUR_OF_DAY, 0)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                                add(Calendar.DAY_OF_YEAR, 1)
                            }
                            liveData.postValue(Resource.Success(calendar.time))
                        }
                    } catch (ex: ParseException) {
                        Logger.error(ex)
                        // A parse failure is reported as a ZimmerError with code -3 rather than
                        // the server's error.
                        liveData.postValue(Resource.Error(ZimmerError(-3)))
                    }
                }
            }

            val errorListener = object : ZimmerRequest.ErrorListener<Any> {
                override fun onErrorResponse(error: ZimmerError<Any>) {
                    liveData.postValue(Resource.Error(error))
                }
            }

            // The request maps a successful body to StatisticLastDates and an error body to Any,
            // against the v2 stats/last-dates path.
            ZimmerRequest(StatisticLastDates::class.java, Any::class.java)
                    .setListener(listener)
                    .setErrorListener(errorListener)
                    .setApiVersion("/v2/")
                    .get("stats/last-dates")

            return liveData
        }
    }
}
