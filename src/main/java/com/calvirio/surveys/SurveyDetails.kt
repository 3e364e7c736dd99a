/*
 * The read-only settings a survey screen needs, passed as a Parcelable; SurveyArguments implements
 * all eight.
 */
package com.calvirio.surveys

import android.os.Parcelable

interface SurveyDetails : Parcelable {
    val questionnaireId: Int
    val dateTime: String?
    val titleId: Int
    val tickSignature: String?
    val hasHelpIcon: Boolean
    val hasBackIcon: Boolean
    val exitTitle: Int
    val exitMessage: Int
}
