/*
 * Fetches one patient's record with a GET on "patient/patient" and reports the result to the
 * caller's callback as either a success that holds the parsed record or an error. Before it
 * reports success, the response listener clears the sentinel procedure date, stores the user name
 * in encrypted preferences and applies the patient's locale, so these side effects are done by the
 * time the callback runs. The nested data classes give the response shape, with JSON keys set by
 * their SerializedName annotations.
 */
package com.calvirio.network.patient

import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.utils.EncryptedPreferences
import java.util.Locale

class PatientApi {

    companion object {
        /**
         * JvmStatic lets Java code call PatientApi.getPatient without going through Companion.
         */
        @JvmStatic
        fun getPatient(patientId: Int, callback: (Resource<PatientItems>) -> Unit) {
            ZimmerRequest(PatientItems::class.java, Any::class.java)
                .setListener(object : ZimmerRequest.Listener<PatientItems> {
                    override fun onResponse(response: PatientItems) {
                        // The minimum date stands for "no procedure date"
                        if (response.procedureDate == "0001-01-01T00:00:00") {
                            // Only an exact string match is cleared, so a sentinel with a zone
                            // suffix or fractional seconds would pass through unchanged.
                            response.procedureDate = null
                        }

                        val username = response.username
                        // A null userName leaves any previously stored name in place rather than
                        // clearing it.
                        if (username != null) {
                            // commit writes synchronously, so the name is saved before the
                            // callback below fires.
                            EncryptedPreferences.getSharedPreferences()
                                .edit()
                                .putString("key_username", username)
                                .commit()
                        }


                        // Both parts must be non-empty, so "en" with an empty region skips this
                        // and keeps whatever locale was set before.
                        if (response.languageLocale.isNotEmpty() && response.languageRegion.isNotEmpty()) {
                            EncryptedPreferences.setLocale(Locale(response.languageLocale, response.languageRegion))
                        }

                        callback(Resource.Success(response))
                    }
                })
                .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        // The error path skips every preference write above.
                        callback(Resource.Error(error))
                    }
                })
                .setQueryParams(mapOf("PatientId" to patientId.toString()))
                .get("patient/patient")
        }
    }


    /**
     * procedureDate is the only var here, so that onResponse can swap the sentinel date for null.
     */
    data class PatientItems(
        @SerializedName("showROSAEducation")
        val showRosa: Boolean,
        @SerializedName("firstName")
        val firstName: String,
        @SerializedName("lastName")
        val lastName: String,
        @SerializedName("hasAvatar")
        val hasAvatar: Boolean,

        @SerializedName("careTeamId")
        val careTeamId: Int,
        @SerializedName("surgeonId")
        val surgeonId: Int,
        @SerializedName("protocolId")
        val protocolId: Int?,
        @SerializedName("procedureDate")
        var procedureDate: String?,

        @SerializedName("daysSinceUntilSurgery")
        val daysSinceUntilSurgery: Int?,
        @SerializedName("languageCode")
        val languageCode: String,
        @SerializedName("languageLocale")
        val languageLocale: String,
        @SerializedName("languageRegion")
        val languageRegion: String,
        @SerializedName("userName")
        val username: String?,
        @SerializedName("painAndOpioidData")
        val painAndOpioid: PainAndOpioid
    )

    /**
     * Pain check-in state, read from the nested painAndOpioidData object of the patient response.
     */
    data class PainAndOpioid(
        @SerializedName("checkinRequired")
        val checkinRequired: Boolean,
        @SerializedName("checkinAllowed")
        val checkinAllowed: Boolean,
        @SerializedName("lastPainScore")
        val lastPainScore: Int?,
        @SerializedName("questionnaireId")
        val questionnaireId: Int,
        @SerializedName("lastCheckin")
        val lastCheckin: String?,
        @SerializedName("todoTickSignature")
        val todoTickSignature: String?,
        @SerializedName("todoDateTime")
        val todoDateTime: String?,
        @SerializedName("maxResponsesPerDay")
        val maxResponsesPerDay: Int?,
        @SerializedName("currentCheckinCount")
        val currentCheckinCount: Int?,
    )
}
