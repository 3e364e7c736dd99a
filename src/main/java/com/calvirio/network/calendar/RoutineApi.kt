/*
 * Sends a completed workout routine to the server and exposes the outcome as observable state.
 * Routine, with its list of ExerciseRecord, becomes the POST body, and its JSON field names come
 * from the SerializedName annotations. postRoutineComplete returns a LiveData that first holds
 * Loading and later holds either Success with the RoutineCompleteResponse or Error with the
 * ZimmerError.
 */
package com.calvirio.network.calendar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class RoutineApi {
    /**
     * Wire names differ from property names here; for example, tick is sent as tickSignature.
     */
    data class Routine(
        @SerializedName("feedback")
        val feedback: String,
        @SerializedName("eventDate")
        val eventDate: String,
        @SerializedName("tickSignature")
        val tick: String,
        @SerializedName("workoutId")
        val workoutId: String,
        @SerializedName("exerciseRecords")
        val exercises: List<ExerciseRecord>
    )

    /**
     * repsCompleted maps to numRepsOrRest, and every field is a String, counts included.
     */
    data class ExerciseRecord(
        @SerializedName("exerciseRecordId")
        val id: String,
        @SerializedName("exerciseContentId")
        val contentId: String,
        @SerializedName("exerciseName")
        val name: String,
        @SerializedName("numRepsOrRest")
        val repsCompleted: String,
        @SerializedName("maxReps")
        val maxReps: String
    )

    data class RoutineCompleteResponse(
        @SerializedName("data")
        val data: String
    )

    companion object {

        @JvmStatic
        fun postRoutineComplete(
            routine: Routine
        ): LiveData<Resource<RoutineCompleteResponse>> {
            val data = MutableLiveData<Resource<RoutineCompleteResponse>>()
            // postValue hands values to the main thread, so Loading can be replaced by a later
            // post before observers see it.
            data.postValue(Resource.Loading)
            // Any is the error body type, so the ZimmerError carries an untyped payload.
            ZimmerRequest(RoutineCompleteResponse::class.java, Any::class.java)
                .setListener(object: ZimmerRequest.Listener<RoutineCompleteResponse> {
                    override fun onResponse(response: RoutineCompleteResponse) {
                        data.postValue(Resource.Success(response))
                    }
                })
                .setErrorListener(object: ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        data.postValue(Resource.Error(error))
                    }
                })
                .setBody(routine)
                .post("calendar/patient:routine-complete")
            // Returned at once, before the request finishes.
            return data
        }
    }
}
