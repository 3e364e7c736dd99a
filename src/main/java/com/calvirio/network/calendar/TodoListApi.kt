package com.calvirio.network.calendar

import com.calvirio.network.RequestBuilder
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.repository.PatientRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.serializer

object TodoListApi {
    @JvmStatic
    fun getTodoList() : Flow<Resource<TodoList>> {
        // The id is read once, when getTodoList is called, so a flow collected later still uses
        // this value.
        val patientId = PatientRepository.getPatientId()
        return RequestBuilder.toResourceFlow(
            RequestBuilder(
                RequestBuilder.GET,
                "calendar/patient:todolist-for-today",
                serializer<TodoList>(),
                serializer<Unit>()
            )
                .version("/v2/2/")
                .validateNotNull(patientId, ZimmerError.ERROR_NO_PATIENT_ID)
                .queryParams("UserId" to "$patientId")
                .asFlow()
        )
    }
}
