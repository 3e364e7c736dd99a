/*
 * Shows one survey page from the parent fragment's SurveyViewModel: it resets the shared
 * answerSet, binds the page's first question to the list, then binds the survey footer.
 */
package com.calvirio.surveys

import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import com.calvirio.ZimmerFragment

class SurveySimplePageFragment : ZimmerFragment() {

    private val model by viewModels<SurveyViewModel>(ownerProducer = { requireParentFragment() })
    /**
     * Cached on first use, so later position changes in the model do not change this fragment's
     * page.
     */
    private val position by lazy { model.currentPosition }

    override fun onBindViewModel(view: View) {

        model.answerSet = MutableLiveData()
        val survey = model.survey ?: return

        val page = survey.pageList[position]
        val question = page.questions.first()

        val adapter = this.view!!.findViewById<RecyclerView>(R.id.surveyQuestions)
        bindAdapterAndDecorators(question, adapter, model.answerSet, true)

        view.bindPageFooter(survey.footer)
    }

    override val viewResID: Int
        get() = R.layout.fragment_simple_survey_page

}
