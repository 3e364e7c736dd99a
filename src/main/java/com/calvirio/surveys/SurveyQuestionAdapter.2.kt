package com.calvirio.surveys

import android.graphics.Rect
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.network.calendar.SurveyQuestionCategory
import com.calvirio.utils.AppHelper

/**
 * Reads the first and last answers as the bounds, so answers must be ordered low to high and hold
 * integer strings. An empty list or a non-numeric value throws. For answers "0" through "10" this
 * gives 0 to 10.
 */
fun CalendarEventApi.Question.getMinMax(): Pair<Int, Int> {
    return surveyAnswers.first().value.toInt() to surveyAnswers.last().value.toInt()
}

/**
 * The range includes both ends, so 0 to 10 gives 11 values. If first is greater than second, the
 * range is empty.
 */
fun Pair<Int, Int>.toRange(): IntProgression = first..second

fun RecyclerView.observeAnswerSet(
    model: Question,
    answerSet: LiveData<AnswerSet>
) {
    // If the view has no lifecycle owner yet, for example before it is attached, no observer is
    // registered.
    findViewTreeLifecycleOwner()?.let { owner ->
        answerSet.observe(owner) {
            // Each emission replaces the answer map with a fresh copy of the flattened set.
            model.question.answerIds = it.flattenToAnswers().toMutableMap()

            // Scrolls to the first row whose answer is invalid. Rows that are not AnswerBehavior
            // never match, and no match means no scroll.
            model.items.asSequence()
                     .map { it.first as? AnswerBehavior }
                     .indexOfFirst { question -> question?.answer?.let { answer -> it.isInvalid(answer.id) } == true }
                     .takeIf { it >= 0 }
                     ?.let { scrollToPosition(it) }

            // Only rows that report a change are rebound, which avoids a full refresh.
            model.items.forEachIndexed { index, questionItemPair ->
                if (questionItemPair.first.notifyChanged()) {
                    adapter?.notifyItemChanged(index)
                }
            }
        }
    }
}

/**
 * checks to see if a page is suitable to be presented without a scrollable container (e.g. Scrollview)
 */
fun CalendarEventApi.Page.isSimplePage(): Boolean  {
    // Only single-question pages in these three categories qualify. Every other case returns
    // false.
    if (questions.size == 1) {
        return when(questions.first().questionCategory) {
            SurveyQuestionCategory.MULTIPLE_CHOICE_CHOOSE_ONE,
            SurveyQuestionCategory.MULTIPLE_CHOICE_CHOOSE_MANY,
            SurveyQuestionCategory.DATA_ENTRY -> true
            else -> false
        }
    }
    return false
}

fun CalendarEventApi.Question.bindAdapterAndDecorators(
    recyclerView: RecyclerView,
    answerSet: MutableLiveData<AnswerSet>,
    simplePage: Boolean = false
): Boolean {
    // Each branch yields an adapter paired with its decorators. An unsupported category returns
    // false before the RecyclerView is touched.
    when (questionCategory) {
        SurveyQuestionCategory.DATA_ENTRY -> {
            // The answer set is reset before the builder and observer use it.
            answerSet.value = DataEntryAnswerSet.EmptySet()

            val builder = DataEntryQuestionBuilder(this, answerSet)
            if (simplePage) builder.addHeading()

            val dataEntryQuestion = builder.build()
            val dataEntryAdapter = SurveyQuestionDisplayAdapter(dataEntryQuestion)
            recyclerView.observeAnswerSet(dataEntryQuestion, answerSet)

            dataEntryAdapter to emptyList()
        }
        SurveyQuestionCategory.MULTIPLE_CHOICE_CHOOSE_MANY -> {
            answerSet.value = ChooseManyAnswerSet()

            val builder = ChooseManyQuestionBuilder(this, answerSet)
            if (simplePage) builder.addHeading()
            val chooseManyQuestion = builder.build()

            val mcCheckboxAdapter = SurveyQuestionDisplayAdapter(chooseManyQuestion)
            recyclerView.observeAnswerSet(chooseManyQuestion, answerSet)

            // Items get a divider only when another row follows that is not a footer. A sub-item
            // run gets one only at its end. Headings and footers always get one.
            val sectionDividerItemDecorator = SectionDividerItemDecorator(
                recyclerView.context,
                DividerItemDecoration.VERTICAL
            ) { model, nextHolder ->
                when(model) {
                    is Item -> nextHolder().let { it != null && it !is Footer }
                    is SubItem -> nextHolder().let { it != null && it !is SubItem && it !is Footer }
                    is Heading, is Footer -> true
                    is DetailedHeading -> true
                    else -> false
                }
            }

            ContextCompat.getDrawable(recyclerView.context, R.drawable.todo_list_divider)?.let {
                sectionDividerItemDecorator.setDrawable(it)
            }

            // Indents sub-rows by the standard margin on the left only.
            val subItemDecorator = InsetItemDecorator(
                Rect(recyclerView.context.resources.getDimensionPixelSize(R.dimen.margin_standard), 0, 0, 0)
            ) { model -> model is SubItem || model is SubIntValue }

            mcCheckboxAdapter to listOf(sectionDividerItemDecorator, subItemDecorator)
        }
        SurveyQuestionCategory.MULTIPLE_CHOICE_CHOOSE_ONE -> {
            answerSet.value = ChooseOneAnswerSet.EmptySet()

            val builder = ChooseOneQuestionBuilder(this, answerSet)
            if (simplePage) builder.addHeading()

            val chooseOneQuestion = builder.build()
            val mcRadioAdapter = SurveyQuestionDisplayAdapter(chooseOneQuestion)
            recyclerView.observeAnswerSet(chooseOneQuestion, answerSet)

            // Unlike choose-many, headings get no divider here.
            val sectionDividerItemDecorator = SectionDividerItemDecorator(
                recyclerView.context,
                DividerItemDecoration.VERTICAL
            ) { model, nextHolder ->
               when(model) {
                   is Item -> nextHolder().let { it != null && it !is Footer }
                   is SubItem -> nextHolder().let { it != null && it !is SubItem && it !is Footer }
                   is Footer -> true
                   else -> false
               }
            }
            ContextCompat.getDrawable(recyclerView.context, R.drawable.todo_list_divider)?.let {
                sectionDividerItemDecorator.setDrawable(it)
            }

            val subItemDecorator = InsetItemDecorator(
                Rect(recyclerView.context.resources.getDimensionPixelSize(R.dimen.margin_standard), 0, 0, 0)
            ) { model -> model is SubItem }

            mcRadioAdapter to listOf(sectionDividerItemDecorator, subItemDecorator)
        }
        SurveyQuestionCategory.MULTIPLE_CHOICE,
        SurveyQuestionCategory.MULTIPLE_CHOICE_MANY -> {
            // These categories never write to answerSet, and a plain divider separates every row.
            val mcMany = questionCategory == SurveyQuestionCategory.MULTIPLE_CHOICE_MANY

            val mcAdapter = SurveyMultipleChoiceAdapter(this, mcMany)

            val dividerItemDecorator = DividerItemDecoration(
                recyclerView.context,
                DividerItemDecoration.VERTICAL
            )

            ContextCompat.getDrawable(recyclerView.context, R.drawable.todo_list_divider)?.let {
                dividerItemDecorator.setDrawable(it)
            }

            mcAdapter to listOf(dividerItemDecorator)
        }
        else -> return false
    }.also { (adapter, decorators) ->
        recyclerView.adapter = adapter
        // Decorations are added rather than replaced, so binding twice stacks them.
        decorators.forEach { recyclerView.addItemDecoration(it) }
    }

    return true
}

fun View.bindQuestionHeading(question: CalendarEventApi.Question) {
    findViewById<AppCompatTextView>(R.id.surveyHeading)?.let {
        AppHelper.goneIfEmpty(it, question.questionHeader)
    }
    findViewById<AppCompatTextView>(R.id.surveyInstructions)?.let {
        // Literal backslash-n sequences become <br /> tags.
        AppHelper.goneIfEmpty(it, question.questionText.replace("\\n", "<br />"))
    }
    findViewById<AppCompatTextView>(R.id.surveySubText)?.let {
        AppHelper.goneIfEmpty(it, question.questionSubText?.replace("\\n", "<br />"))
    }
}

fun View.bindPageFooter(footer: String?) {
    findViewById<AppCompatTextView>(R.id.surveyFooter)?.let {
        AppHelper.goneIfEmpty(it, footer)
    }
}
