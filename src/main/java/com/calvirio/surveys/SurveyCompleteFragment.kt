/*
 * Shows the survey-completed layout and binds nothing to it.
 */
package com.calvirio.surveys

import android.view.View
import com.calvirio.ZimmerFragment

class SurveyCompleteFragment : ZimmerFragment() {

    override val viewResID: Int =
        com.calvirio.R.layout.fragment_survey_completed

    override fun onBindViewModel(view: View) {

    }

}
