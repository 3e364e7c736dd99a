/*
 * Models a calendar event made of a questionnaire, an exercise routine and an education item,
 * which Gson fills from JSON through the SerializedName keys, and fetches that event from the
 * server. getCalendarEvent returns a LiveData that first receives Loading and later Success or
 * Error from the request callbacks. Each Question also keeps the user's local selections in
 * answerIds: setAnswer, addAnswer and removeAnswer change that map, and flattenAnswers turns it
 * into SurveyApi.SurveyAnswer items. Page.filterAnswerable narrows a page to questions whose
 * category is neither instruction nor unknown.
 */
package com.calvirio.network.calendar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class CalendarEventApi {

    /**
     * Each constant matches the exact JSON string in its annotation. Gson turns a string not
     * listed here into null rather than failing.
     */
    enum class AnswerType {
        @SerializedName("Unknown")
        UNKNOWN,
        @SerializedName("None")
        NONE,
        @SerializedName("Item")
        ITEM,
        @SerializedName("Heading")
        HEADING,
        @SerializedName("SubHeading")
        SUB_HEADING,
        @SerializedName("SubItem")
        SUB_ITEM,
        @SerializedName("Footer")
        FOOTER,
        @SerializedName("DetailHeading")
        DETAIL_HEADING,
        @SerializedName("IntValue")
        INT_VALUE,
        @SerializedName("SubIntValue")
        SUB_INT_VALUE,
        @SerializedName("ExclusiveNone")
        EXCLUSIVE_NONE,
        @SerializedName("Height")
        HEIGHT,
        @SerializedName("Weight")
        WEIGHT,
        @SerializedName("TextNoSpecialCharsValue")
        TEXT_NO_SPECIAL_CHARS_VALUE
    }

    /**
     * Gson sets fields by reflection, so a key missing from the JSON leaves the property null even
     * though its Kotlin type is non-null.
     */
    data class CalendarEventResponse(
        @SerializedName("questionnaire")
        val questionnaire: Questionnaire,
        @SerializedName("routine")
        val routine: Routine,
        @SerializedName("education")
        val education: Education
    )

    data class Education(
        @SerializedName("name")
        val name: String,
        @SerializedName("isGlobal")
        val isGlobal: Boolean,

        @SerializedName("isEpub")
        val isEpub: Boolean,
        @SerializedName("isVideo")
        val isVideo: Boolean,
        @SerializedName("objectId")
        val objectId: String,
        @SerializedName("url")
        val url: String
    )

    /**
     * The Kotlin property unit is read from the JSON key unitOfMeasure.
     */
    data class RoutineSet(
        @SerializedName("id")
        val id: Int,
        @SerializedName("contentId")
        val contentId: Int,
        @SerializedName("exercise")
        val exercise: String,
        @SerializedName("isVideoClip")
        val isVideoClip: Boolean,
        @SerializedName("reps")
        val reps: Int,
        @SerializedName("thumbnailUrl")
        val thumbnailUrl: String,
        @SerializedName("url")
        val url: String,
        @SerializedName("unitOfMeasure")
        val unit: String
    )

    data class Routine(
        @SerializedName("id")
        val id: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("description")
        val description: String,
        @SerializedName("shareType")
        val shareType: String,
        @SerializedName("sets")
        val sets: ArrayList<RoutineSet>

    )

    data class Answer(
        @SerializedName("id")
        val id: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("sequence")
        val sequence: Int,
        @SerializedName("value")
        val value: String,
        @SerializedName("allowOther")
        val allowOther: Boolean,
        @SerializedName("answerType")
        val answerTypeValue: AnswerType?,
        @SerializedName("range")
        val range: Range?
    ) {
        // Falls back when the server sends no answerType or an unlisted one, so callers can switch
        // on a non-null value. For example, "answerType":"Slider" gives UNKNOWN.
        val answerType: AnswerType
            get() = answerTypeValue ?: AnswerType.UNKNOWN
    }

    /**
     * default is optional and stays null when the JSON omits it.
     */
    data class Range(
        @SerializedName("min")
        val min: Int,
        @SerializedName("max")
        val max: Int,
        @SerializedName("default")
        val default: Int? = null
    )

    /**
     * answerIds has no SerializedName and holds the local selection, keyed by answer id with
     * optional free text.
     */
    data class Question(
        @SerializedName("questionId")
        val questionId: Int,
        @SerializedName("sequence")
        val sequence: Int,
        @SerializedName("questionCategory")
        val questionCategoryValue: SurveyQuestionCategory?,
        @SerializedName("questionHeader")
        val questionHeader: String,
        @SerializedName("questionText")
        val questionText: String,
        @SerializedName("questionSubText")
        val questionSubText: String?,
        @SerializedName("questionTypeId")
        val questionTypeId: Int,
        @SerializedName("surveyAnswers")
        val surveyAnswers: ArrayList<Answer>,
        @SerializedName("actualAnswers")
        val actualAnswers: ArrayList<SurveyApi.ActualAnswer>,
        @SerializedName("canSkip")
        val canSkip: Boolean = false,
        var answerIds: MutableMap<Int, String?>? = null,
    ) {

        /**
         * A missing or unrecognised category becomes UNKNOWN, which Page.filterAnswerable then
         * excludes.
         */
        val questionCategory: SurveyQuestionCategory
            get() = questionCategoryValue ?: SurveyQuestionCategory.UNKNOWN

        val answers: Map<Int, String?>
            /**
             * The getter of this property would also compile to getAnswers(), which clashes with
             * the function below. JvmName gives Java callers answers() instead.
             */
            @JvmName("answers") get() = getAnswers()

        fun getAnswers(): Map<Int, String?> {
            // Creates the map lazily and stores it, so this never returns null and later adds
            // write into the same map.
            return answerIds ?: mutableMapOf<Int,String?>().also { answerIds = it }
        }

        fun setAnswer(answerId: Int, answerText: String? = null) {
            // Replaces the whole selection for single-choice use. For example, {3=null, 5="x"}
            // followed by setAnswer(7) leaves {7=null}. When the map is still null, clear does
            // nothing and addAnswer creates it.
            answerIds?.clear()
            addAnswer(answerId, answerText)
        }

        /**
         * Adds an answer alongside existing ones for multi-select use. Adding an id that is
         * already present overwrites its text instead of duplicating it.
         */
        fun addAnswer(answerId: Int, answerText: String? = null) {
            if (answerIds == null) answerIds = mutableMapOf()
            // Both branches leave answerIds[answerId] == answerText. replace only acts on a key
            // that already exists, so the absent case needs the plain put.
            if (!answerIds!!.containsKey(answerId)) {
                answerIds!![answerId] = answerText
            } else {
                answerIds?.replace(answerId, answerText)
            }
        }

        fun removeAnswer(answerId: Int) {
            // Does nothing when no answer has been recorded yet.
            answerIds?.remove(answerId)
        }

        fun clearAnswers() {
            answerIds?.clear()
        }

        /**
         * Emits one SurveyAnswer per map entry. With a map built by mutableMapOf, the order is the
         * order of insertion.
         */
        fun flattenAnswers(): Sequence<SurveyApi.SurveyAnswer> =
            getAnswers()
                .asSequence()
                .map { (id, txt) ->
                    // The exclusive marker is not sent as answer text
                    val filteredTxt =
                        if (txt == "__Exclusive__") {
                            null
                        } else {
                            txt
                        }
                    SurveyApi.SurveyAnswer(
                        questionId,
                        questionTypeId,
                        id,
                        filteredTxt
                    )
                }
                .ifEmpty {
                    // A question with no selection sends one skip record only when canSkip is
                    // true. That record has answer id -1, null text and the trailing flag true. A
                    // required question with no selection sends nothing.
                    if (canSkip) sequenceOf(SurveyApi.SurveyAnswer(questionId, questionTypeId, -1, null, true)) else emptySequence()
                }
    }

    data class Page(
        @SerializedName("pageId")
        val pageId: String,
        @SerializedName("sequence")
        val sequence: Int,
        @SerializedName("header")
        val header: String,
        @SerializedName("renderQuestionsTogether")
        val renderTogether: Boolean = false,
        @SerializedName("questions")
        val questions: ArrayList<Question>,
        @SerializedName("hidePage")
        val hidePage: Boolean = false,
        @SerializedName("hasCondition")
        val hasCondition: Boolean = false
    ) {
        /**
         * Keeps only questions that take input. A page holding only instructions returns an empty
         * list.
         */
        fun filterAnswerable() =
            questions.filter {
                it.questionCategory !in listOf(
                    SurveyQuestionCategory.INSTRUCTION,
                    SurveyQuestionCategory.UNKNOWN
                )
            }
    }

    data class Questionnaire(
        @SerializedName("id")
        val id: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("description")
        val description: String,
        @SerializedName("header")
        val header: String,
        @SerializedName("footer")
        val footer: String?,
        @SerializedName("pageList")
        val pageList: ArrayList<Page>
    )

    companion object {

        /**
         * JvmStatic lets Java call CalendarEventApi.getCalendarEvent without going through
         * Companion.
         */
        @JvmStatic
        fun getCalendarEvent(
            eventType: String,
            eventId: Int,
            removeFormatting: Boolean = true
        ): LiveData<Resource<CalendarEventResponse>> {
            val data = MutableLiveData<Resource<CalendarEventResponse>>()
            // postValue delivers on the main thread, so the callbacks may run on any thread. If
            // Success is posted before Loading is dispatched, observers may see only Success.
            data.postValue(Resource.Loading)
            // Successful bodies parse to CalendarEventResponse. Error bodies are typed Any, so no
            // error shape is assumed.
            ZimmerRequest(CalendarEventResponse::class.java, Any::class.java)
                .setListener(object : ZimmerRequest.Listener<CalendarEventResponse> {
                    override fun onResponse(response: CalendarEventResponse) {
                        data.postValue(Resource.Success(response))
                    }
                })
                .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        data.postValue(Resource.Error(error))
                    }
                })
                .setQueryParams(
                    mapOf(
                        "EventTypeEnum" to eventType,
                        "EventId" to eventId.toString(),
                        "RemoveFormatting" to removeFormatting.toString()
                    )
                )
                .setApiVersion("/v2/1/")
                .get("calendar/patient/calendar-event")
            // Returns right away, before any response arrives. The result reaches the caller only
            // through observing the LiveData.
            return data
        }

    }
}
