/*
 * Reads the SurveyDetails stored in a SurveyFragment's arguments on first access and caches it for
 * later reads.
 */
package com.calvirio.surveys

import android.os.Parcelable
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SurveyArgumentsDelegate : ReadOnlyProperty<SurveyFragment, SurveyDetails> {

    private lateinit var surveyDetails: SurveyDetails

    override fun getValue(thisRef: SurveyFragment, property: KProperty<*>): SurveyDetails {
        // This throws if the fragment has no arguments, if the key is absent, or if the stored
        // object is not a SurveyDetails.
        if (!::surveyDetails.isInitialized) {
            surveyDetails = requireNotNull(
                thisRef.requireArguments().getParcelable<Parcelable>("com.calvirio.surveys.survey_arguments")
            ) as SurveyDetails
        }

        return surveyDetails
    }

}
