/*
 * Loads video visits once per fetch and splits them into today's visit, tomorrow's visit and the
 * visits after today's first. fetchVideoVisits relays the network resource through videoVisits,
 * filtering and sorting the list on success. It detaches the source once a non-loading result
 * arrives. Both Success and Error refresh the three derived LiveData, and Error clears them to
 * empty or null.
 */
package com.calvirio.videovisit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calvirio.network.Resource
import com.calvirio.network.videovisit.VideoVisit
import com.calvirio.network.videovisit.VideoVisitsApi
import java.util.Calendar

class VideoVisitsViewModel : ViewModel() {

    private var videoVisits: MediatorLiveData<Resource<List<VideoVisit>>> = MediatorLiveData()

    private val mutableFutureVisits = MutableLiveData<List<VideoVisit>>()
    val futureVisits: LiveData<List<VideoVisit>> = mutableFutureVisits

    private val mutableTomorrowVisit = MutableLiveData<VideoVisit?>()
    val tomorrowVisit: LiveData<VideoVisit?> = mutableTomorrowVisit

    private val mutableTodayVisit = MutableLiveData<VideoVisit?>()
    val todayVisit: LiveData<VideoVisit?> = mutableTodayVisit

    fun fetchVideoVisits(): LiveData<Resource<List<VideoVisit>>> {
        val visitsLiveData = VideoVisitsApi.fetchVideoVisits()
        videoVisits.addSource(visitsLiveData) {
            val resource = when (it) {
                is Resource.Error -> {
                    getTodayAndFutureVisits(emptyList())
                    it
                }
                is Resource.Success -> {
                    val videoVisits = getSortedFutureVisits(it.data)
                    getTodayAndFutureVisits(videoVisits)
                    Resource.Success(videoVisits)
                }
                is Resource.Loading -> it
            }
            videoVisits.value = resource
            // Only the final Success or Error detaches the source, so a finished request stops
            // feeding videoVisits.
            if (it != Resource.Loading) {
                videoVisits.removeSource(visitsLiveData)
            }
        }
        return videoVisits
    }

    private fun getSortedFutureVisits(items: List<VideoVisit>): List<VideoVisit> {
        // Visits that started up to an hour ago stay listed, so one that started 30 minutes ago is
        // kept and one that started 90 minutes ago is dropped.
        val oneHourAgo = Calendar.getInstance().apply { add(Calendar.HOUR, -1) }
        return items.filter { it.startDateTime.after(oneHourAgo.time) }.sortedBy { it.startDateTime }
    }

    private fun getTodayAndFutureVisits(items: List<VideoVisit>) {
        val visitNow = Calendar.getInstance()
        val visitTomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        fun isSameDay(
            visit: VideoVisit,
            calendar: Calendar
        ) = Calendar.getInstance().apply { time = visit.startDateTime }.let {
            // Compares date, month and year in the default Calendar and ignores the time of day.
            calendar[Calendar.DATE] == it[Calendar.DATE] &&
                    calendar[Calendar.MONTH] == it[Calendar.MONTH] &&
                    calendar[Calendar.YEAR] == it[Calendar.YEAR]
        }
        // Future visits are those after the first visit today. If that visit is at index 2, the
        // list holds items from index 3 on. If no visit is today, indexOfFirst gives -1, so index
        // is 0 and every item counts as future.
        val index = items.indexOfFirst { isSameDay(it, visitNow) } + 1
        // When today's visit is the last item, index equals the list size and the future list is
        // empty.
        mutableFutureVisits.value = if (index > items.lastIndex) emptyList() else
            items.subList(
                index,
                items.size
            )
        mutableTodayVisit.value = items.find { isSameDay(it, visitNow) }
        mutableTomorrowVisit.value = items.find { isSameDay(it, visitTomorrow) }
    }

}
