/*
 * Shows one survey page's questions in a RecyclerView, taking the page from the parent fragment's
 * shared SurveyViewModel.
 */
package com.calvirio.surveys

import android.view.View

import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.calvirio.R
import com.calvirio.ZimmerFragment

class SurveyPageFragment : ZimmerFragment() {

    override val viewResID = R.layout.fragment_survey_page
    private val model by viewModels<SurveyViewModel>(::requireParentFragment)
    /**
     * Evaluated on first use, so it keeps the page index that was current at that moment, even if
     * the view model moves on later.
     */
    private val position: Int by lazy { model.currentPosition }

    override fun onBindViewModel(view: View) {

        // Each bind gives the view model a new answer holder, which is passed to the question
        // adapter.
        model.answerSet = MutableLiveData<AnswerSet>()

        this.view?.findViewById<RecyclerView>(R.id.surveyQuestions)?.apply {

            adapter = model.survey?.run {

                SurveyQuestionAdapter(this.pageList[position], this.footer, model.answerSet)
            }
        }
    }
}
