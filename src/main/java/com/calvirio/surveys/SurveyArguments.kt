/*
 * Carries a survey screen's settings as a Parcelable SurveyDetails, with defaults for the title,
 * both icons and the exit dialog strings. The secondary constructors map other call shapes onto
 * the primary one. writeToParcel and createFromParcel must keep the same field order, because a
 * Parcel is read back in sequence.
 */
package com.calvirio.surveys

import android.os.Parcel
import android.os.Parcelable
import com.calvirio.R

data class SurveyArguments(
    override val questionnaireId: Int,
    override val dateTime: String?,
    override val tickSignature: String?,
    override val titleId: Int = R.string.gen_survey,
    override val hasBackIcon: Boolean = true,
    override val hasHelpIcon: Boolean = true,
    override val exitTitle: Int = R.string.survey_exit,
    override val exitMessage: Int = R.string.survey_exit_confirm,
) : SurveyDetails, Parcelable {

    /**
     * A survey opened from a to-do row: the event id is the questionnaire id. isCompleted is not kept.
     */
    constructor(eventId: Int, eventDate: String?, tickSignature: String?, isCompleted: Boolean) :
        this(eventId, eventDate, tickSignature)

    /**
     * A check-in questionnaire. resume and showWelcomeScreen are not kept.
     */
    constructor(
        questionnaireId: Int,
        questionnaireStartDateString: String?,
        questionnaireStartTimeSignature: String?,
        title: Int,
        exitTitle: Int = R.string.survey_exit,
        exitText: Int = R.string.survey_exit_confirm,
        resume: Boolean = false,
        showWelcomeScreen: Boolean = false,
    ) : this(questionnaireId, questionnaireStartDateString, questionnaireStartTimeSignature, title,
        exitTitle = exitTitle, exitMessage = exitText)

    /**
     * Zero means no special contents, such as file descriptors, are flattened.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(questionnaireId)
        dest.writeString(dateTime)
        dest.writeString(tickSignature)
        dest.writeInt(titleId)
        // Booleans travel as 1 or 0 and are read back as true for any nonzero value.
        dest.writeInt(if (hasBackIcon) 1 else 0)
        dest.writeInt(if (hasHelpIcon) 1 else 0)
        dest.writeInt(exitTitle)
        dest.writeInt(exitMessage)
    }

    companion object CREATOR : Parcelable.Creator<SurveyArguments> {
        override fun createFromParcel(parcel: Parcel): SurveyArguments =
            SurveyArguments(parcel)

        /**
         * This private helper shares the class name. Named arguments are evaluated in the order
         * written, so the reads follow the write order: id, date, signature, title, back, help,
         * exit title, exit message.
         */
        private fun SurveyArguments(parcel: Parcel) =
            SurveyArguments(
                questionnaireId = parcel.readInt(),
                dateTime = parcel.readString(),
                tickSignature = parcel.readString(),
                titleId = parcel.readInt(),
                hasBackIcon = parcel.readInt() != 0,
                hasHelpIcon = parcel.readInt() != 0,
                exitTitle = parcel.readInt(),
                exitMessage = parcel.readInt()
            )

        override fun newArray(size: Int): Array<SurveyArguments?> = arrayOfNulls(size)
    }
}
