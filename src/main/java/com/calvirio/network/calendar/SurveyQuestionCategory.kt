/*
 * Lists the survey question categories that Gson reads from JSON. Each constant's SerializedName
 * gives the exact wire string, so a constant can be renamed without changing parsing, while a
 * changed annotation string would change parsing.
 */
package com.calvirio.network.calendar

import com.google.gson.annotations.SerializedName

enum class SurveyQuestionCategory {
    @SerializedName("Unknown") UNKNOWN,
    @SerializedName("Instruction") INSTRUCTION,
    @SerializedName("MultipleChoice") MULTIPLE_CHOICE,
    @SerializedName("MultipleChoiceChooseOne") MULTIPLE_CHOICE_CHOOSE_ONE,
    @SerializedName("MultipleChoiceChooseMany") MULTIPLE_CHOICE_CHOOSE_MANY,
    /**
     * The wire name follows a different pattern from the constant name; only the annotation string
     * is matched.
     */
    @SerializedName("MultipleManyChoiceType") MULTIPLE_CHOICE_MANY,
    @SerializedName("SliderRangeP10") SLIDER_RANGE_P10,
    @SerializedName("NumericRangeFAAM") NUMERIC_RANGE_FAAM,
    @SerializedName("SliderRangeVAS") SLIDER_RANGE_VAS,
    @SerializedName("SliderRangeNRS") SLIDER_RANGE_NRS,
    @SerializedName("SliderIncrements") SLIDER_INCREMENTS,
    @SerializedName("SliderNoIncrements") SLIDER_NO_INCREMENTS,
    @SerializedName("SliderIncrementsVertical") SLIDER_INCREMENTS_VERTICAL,
    @SerializedName("SliderIncrementsVerticalNoLabel") SLIDER_INCREMENTS_VERTICAL_NO_LABEL,
    @SerializedName("DataEntry") DATA_ENTRY,
    @SerializedName("SURVEY_FOOTER") FOOTER, // backend does not follow convention
}
