/*
 * Holds education data for the activity. The protocol list and Rosa items are fetched once and
 * cached in fields, while each getEvent call fetches a fresh calendar event and maps it to its
 * education part. The event source is observed forever, so the view model keeps that source and
 * its observer and detaches them in onCleared. getFile passes the URL straight to the file
 * repository's flow.
 */
package com.calvirio.education

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.calvirio.network.Resource
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.network.calendar.RosaApi
import com.calvirio.network.protocol.ProtocolApi
import com.calvirio.utils.AprimoFileRepository
import com.calvirio.utils.FileResult
import kotlinx.coroutines.flow.Flow

class EducationViewModel : ViewModel() {

    private var educationList: LiveData<Resource<ProtocolApi.ProtocolResponse>>? = null
    private var eventApi: LiveData<Resource<CalendarEventApi.CalendarEventResponse>>? = null
    private var eventObserver: Observer<Resource<CalendarEventApi.CalendarEventResponse>>? = null
    private var rosaItems: LiveData<Resource<Array<RosaApi.RosaItems>>>? = null

    override fun onCleared() {
        super.onCleared()
        eventObserver?.let { observer ->
            eventApi?.removeObserver(observer)
        }
    }

    fun getEducationList(): LiveData<Resource<ProtocolApi.ProtocolResponse>> {
        // The first call's LiveData is stored and returned on every later call, so the protocol
        // request is made once per view model.
        return educationList ?: ProtocolApi.getProtocol("EventType_Education").also {
            educationList = it
        }
    }

    fun getRosaItems(): LiveData<Resource<Array<RosaApi.RosaItems>>> {
        return rosaItems ?: RosaApi.getRosaItems().also {
            rosaItems = it
        }
    }

    fun getEvent(eventId: Int): LiveData<Resource<CalendarEventApi.Education>> {
        val data = MutableLiveData<Resource<CalendarEventApi.Education>>()
        // Re-posts each state of the source as the same state on data, and Success carries only
        // the response's education field.
        val observer = Observer<Resource<CalendarEventApi.CalendarEventResponse>> { resource ->
            when (resource) {
                is Resource.Loading -> data.postValue(Resource.Loading)
                is Resource.Success -> data.postValue(Resource.Success(resource.data.education))
                is Resource.Error -> data.postValue(Resource.Error(resource.error))
            }
        }
        // Only the most recent observer and source are kept for removal in onCleared; the previous
        // pair is detached first.
        eventObserver?.let { previous ->
            eventApi?.removeObserver(previous)
        }
        eventObserver = observer
        CalendarEventApi.getCalendarEvent("EventType_Education", eventId, true).also {
            // observeForever has no lifecycle to end it, which is why the source and observer are
            // kept in fields for removal.
            it.observeForever(observer)
            eventApi = it
        }

        return data
    }

    fun getFile(url: String): Flow<FileResult> {
        return AprimoFileRepository.loadFile(url)
    }
}
