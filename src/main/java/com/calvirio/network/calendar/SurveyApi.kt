/*
 * Posts survey answers to the server and defines the Gson-mapped request and response types.
 * postSurveyProgress reports Loading to the callback first, then builds a ZimmerRequest that
 * carries the body, a success listener and an error listener, so the same callback later gets
 * either Success or Error. SurveyAnswers gathers answers locally through updateAnswers before it
 * is posted, and the response includes the survey's CalendarEventResponse.
 */
package com.calvirio.network.calendar

import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class SurveyApi {
    @Suppress("UNCHECKED_CAST")
    companion object {

        /**
         * Posts a partial or complete set of survey answers
         */
        @JvmStatic
        fun postSurveyProgress(post: SurveyAnswers, callback: (Resource<SurveyProgressResponse>) -> Unit) {
            // Loading is delivered before the request is built, so callers always see it before
            // any Success or Error from this call.
            callback(Resource.Loading)

            val listener = object : ZimmerRequest.Listener<SurveyProgressResponse> {
                override fun onResponse(response: SurveyProgressResponse) {
                    callback(Resource.Success(response))
                }
            }

            // The error body class is given as Any::class.java, so the error is typed
            // ZimmerError<Any> and passed unchanged into Resource.Error.
            val errorListener = object : ZimmerRequest.ErrorListener<Any> {
                override fun onErrorResponse(error: ZimmerError<Any>) {
                    callback(Resource.Error(error))
                }
            }

            ZimmerRequest<SurveyProgressResponse, Any>(
                SurveyProgressResponse::class.java,
                Any::class.java
            )
                .setListener(listener)
                .setErrorListener(errorListener)
                .setBody(post)
                .noRetry(30000)
                .post("calendar/survey-progress")
        }
    }

    data class SurveyAnswers(
        @SerializedName("eventDate")
        val eventDate: String? = null,
        @SerializedName("tickSignature")
        val tickSignature: String? = null,
        @SerializedName("surveyId")
        val surveyId: Int,
        @SerializedName("surveyAnswers")
        var surveyAnswers: MutableList<SurveyAnswer>? = null,
        @SerializedName("isComplete")
        var isComplete: Boolean = false,
        @SerializedName("surveyResponseId")
        var surveyResponseId: Int? = null
    ) {
        /**
         * Replaces answers by questionId. For example, existing [q1, q2] plus new [q2', q3]
         * removes q2 and gives [q1, q2', q3]. If newAnswers holds two answers for one question,
         * both are added.
         */
        fun updateAnswers(newAnswers: Iterable<SurveyAnswer>) {
            val updatedIds = newAnswers.map { it.questionId }.distinct()
            // When surveyAnswers is null, nothing is removed and the next step starts a fresh
            // list.
            surveyAnswers?.removeIf { updatedIds.contains(it.questionId) }
            val tempAnswers: MutableList<SurveyAnswer> = surveyAnswers ?: mutableListOf()
            tempAnswers.addAll(newAnswers)
            // The assignment matters only when the list was null; otherwise tempAnswers is the
            // same list that was already edited in place.
            surveyAnswers = tempAnswers
        }
    }

    data class SurveyAnswer(
        @SerializedName("questionId")
        val questionId: Int,
        @SerializedName("questionTypeId")
        val questionTypeId: Int,
        @SerializedName("answerId")
        val answerId: Int,
        @SerializedName("answerFreeformText")
        val answerFreeformText: String? = null,
        @SerializedName("skipped")
        val skipped: Boolean = false
    )

    data class ActualAnswer(
        @SerializedName("answerId")
        val answerId: Int,
        @SerializedName("answerText")
        val answerText: String? = null
    )

    data class SurveyProgressResponse(
        @SerializedName("surveyResponseId")
        val surveyResponseId: Int,
        @SerializedName("allAnswersAnswered")
        val allAnswersAnswered: Boolean,
        @SerializedName("surveyMarkedComplete")
        val surveyMarkedComplete: Boolean,
        @SerializedName("surveyData")
        val surveyData: CalendarEventApi.CalendarEventResponse
    )
}
