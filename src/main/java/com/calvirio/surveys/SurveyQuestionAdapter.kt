/*
 * Renders one survey page as a RecyclerView list. Each question becomes a row, and the row's
 * holder type is chosen from the question's category; an optional footer adds one last row. The
 * adapter turns a category's ordinal into a view type and back, and each holder binds the question
 * heading and then its own input: a slider, a numeric field, or a nested answer list. Slider and
 * numeric holders write the user's value straight into the question with setAnswer or
 * clearAnswers. Choice and data-entry holders go through bindAdapterAndDecorators, which resets
 * the answer set, builds a nested adapter with decorations, and registers an observer that copies
 * answers back into the question and redraws changed rows; the one answer set given to this
 * adapter is handed to every holder that takes one.
 */
package com.calvirio.surveys

import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.network.calendar.CalendarEventApi.Question
import com.calvirio.network.calendar.SurveyQuestionCategory
import com.calvirio.utils.AppHelper
import com.calvirio.utils.InputFilterMinMax
import com.calvirio.widgets.SlideToSelect
import java.text.NumberFormat

/**
 * The footer row's position equals page.questions.size. Both getItemViewType and onBindViewHolder
 * test that index, and with a null footer getItemCount never reaches it.
 */
class SurveyQuestionAdapter(
        private val page: CalendarEventApi.Page,
        private val footer: String? = null,
        private val answerSet: MutableLiveData<AnswerSet>
)
    : RecyclerView.Adapter<SurveyQuestionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // viewType is an ordinal returned by getItemViewType, so indexing values() with it
        // recovers the category. Any category not listed here falls to the else branch, a plain
        // instruction row that shows only the heading texts.
        return when (SurveyQuestionCategory.values()[viewType]) {
            // Both of these categories share one holder; bindAdapterAndDecorators later tells them
            // apart by the question's category.
            SurveyQuestionCategory.MULTIPLE_CHOICE,
            SurveyQuestionCategory.MULTIPLE_CHOICE_MANY -> {
                MultipleChoiceViewHolder(
                        inflater.inflate(
                                R.layout.item_survey_multiple_choice,
                                parent, false
                        ),
                        answerSet
                )
            }
            // Several slider holders share item_survey_slider and differ only in how they set up
            // the slider and its labels.
            SurveyQuestionCategory.SLIDER_RANGE_P10 ->
                P10SliderViewHolder(inflater.inflate(R.layout.item_survey_slider, parent, false))
            SurveyQuestionCategory.SLIDER_RANGE_VAS ->
                VasSliderViewHolder(inflater.inflate(R.layout.item_survey_slider, parent, false))
            SurveyQuestionCategory.SLIDER_RANGE_NRS ->
                NrsSliderViewHolder(inflater.inflate(R.layout.item_survey_slider, parent, false))
            SurveyQuestionCategory.NUMERIC_RANGE_FAAM ->
                FaamViewHolder(inflater.inflate(R.layout.item_survey_numeric, parent, false))
            SurveyQuestionCategory.SLIDER_INCREMENTS -> {
                IncrementsSliderViewHolder(
                    inflater.inflate(R.layout.item_survey_slider, parent, false)
                )
            }
            SurveyQuestionCategory.SLIDER_NO_INCREMENTS -> {
                NoIncrementsSliderViewHolder(
                    inflater.inflate(R.layout.item_survey_slider, parent, false)
                )
            }
            SurveyQuestionCategory.SLIDER_INCREMENTS_VERTICAL -> {
                IncrementsSliderVerticalViewHolder(
                        inflater.inflate(R.layout.item_survey_slider_vertical, parent, false)
                )
            }
            // Same holder as the vertical category above, built with its label hidden.
            SurveyQuestionCategory.SLIDER_INCREMENTS_VERTICAL_NO_LABEL -> {
                IncrementsSliderVerticalViewHolder(
                        inflater.inflate(R.layout.item_survey_slider_vertical, parent, false), showLabel = false
                )
            }
            SurveyQuestionCategory.MULTIPLE_CHOICE_CHOOSE_ONE -> {
                MultipleChoiceChooseOneViewHolder(
                        inflater.inflate(
                                R.layout.item_survey_multiple_choice,
                                parent, false
                        ),
                        answerSet
                )
            }
            SurveyQuestionCategory.MULTIPLE_CHOICE_CHOOSE_MANY -> {
                MultipleChoiceChooseManyViewHolder(
                        inflater.inflate(R.layout.item_survey_multiple_choice, parent, false),
                        answerSet
                )
            }
            // The footer row uses the base holder, and onBindViewHolder calls setFooter on it
            // instead of setInstructions.
            SurveyQuestionCategory.FOOTER -> {
                ViewHolder(inflater.inflate(R.layout.item_survey_footer, parent, false))
            }
            SurveyQuestionCategory.DATA_ENTRY -> {
                DataEntryViewHolder(inflater.inflate(R.layout.item_survey_multiple_choice, parent, false), answerSet)
            }
            else -> ViewHolder(inflater.inflate(R.layout.item_survey_instruction, parent, false))
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With three questions and a footer, positions 0 to 2 map to question categories and
        // position 3 maps to FOOTER.
        return if (position == page.questions.size) {
            SurveyQuestionCategory.FOOTER.ordinal
        } else {
            page.questions[position].questionCategory.ordinal
        }
    }

    // One extra row for the footer, if there is one
    override fun getItemCount() = footer?.let { page.questions.size + 1 } ?: page.questions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This uses the same footer test as getItemViewType, so the holder bound here is the one
        // created for FOOTER.
        if (position == page.questions.size) {
            holder.setFooter(footer)
        } else {
            // Every question row goes through setInstructions, and each subclass overrides it to
            // add its own input.
            holder.setInstructions(page.questions[position])
        }
    }

    /**
     * The base holder binds only the shared heading texts; every subclass calls super first and
     * then binds its own views.
     */
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun setInstructions(question: Question) {
            itemView.bindQuestionHeading(question)
        }

        fun setFooter(footer: String?) {
            // A layout without surveyFooter makes this a no-op.
            itemView.findViewById<AppCompatTextView>(R.id.surveyFooter)?.run {
                with(AppHelper) { goneIfEmpty(footer) }
            }
        }
    }

    class MultipleChoiceViewHolder(
            holder: View,
            private val answerSet: MutableLiveData<AnswerSet>
    ) : ViewHolder(holder) {

        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            // simplePage is left at false, so the nested list gets no heading row; the heading
            // views bound by super show the heading instead.
            bindAdapterAndDecorators(question, itemView.findViewById<RecyclerView>(R.id.surveyAnswers), answerSet)
        }
    }

    /**
     * Binds exactly as MultipleChoiceViewHolder does; bindAdapterAndDecorators picks the
     * choose-one list from the question's category.
     */
    class MultipleChoiceChooseOneViewHolder(
            itemView: View,
            private val answerSet: MutableLiveData<AnswerSet>
    ) : ViewHolder(itemView) {

        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            bindAdapterAndDecorators(question, itemView.findViewById<RecyclerView>(R.id.surveyAnswers), answerSet)
        }
    }

    /**
     * Binds exactly as MultipleChoiceViewHolder does; bindAdapterAndDecorators picks the
     * choose-many list from the question's category.
     */
    class MultipleChoiceChooseManyViewHolder(
            itemView: View,
            private val answerSet: MutableLiveData<AnswerSet>
    ) : ViewHolder(itemView) {

        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            bindAdapterAndDecorators(question, itemView.findViewById<RecyclerView>(R.id.surveyAnswers), answerSet)
        }
    }

    /**
     * Shared slider setup. It needs at least one survey answer, because the end labels and
     * getMinMax read the first and last entries, and first() throws on an empty list.
     */
    open class SliderViewHolder(itemView: View) : ViewHolder(itemView) {
        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            val minMax = question.getMinMax()
            // The range is inclusive: answer values 0 and 10 give 0..10, so the slider receives
            // the 11 labels "0" to "10".
            val range = minMax.toRange()

            // The end labels come from the first and last answer names in list order, not from the
            // smallest and largest values.
            itemView.findViewById<TextView>(R.id.noPain)?.text = question.surveyAnswers.first().name
            itemView.findViewById<TextView>(R.id.worstPain)?.text = question.surveyAnswers.last().name

            itemView.findViewById<SlideToSelect>(R.id.selectionSlider)
                    ?.setTextValuesAndListener(range.map { it.toString() }.toList())

            // Restore a previously given answer if it lies within the slider's range
            question.answers.entries.firstOrNull()?.key?.let { value ->
                if (value > 0 && value in range) {
                    // Only the first entry of question.answers is read, and only a key above zero
                    // that lies in the range is restored; on a 0..10 scale, a saved 0 leaves the
                    // slider unset.
                    itemView.findViewById<SlideToSelect>(R.id.selectionSlider)
                            ?.setValue(value)
                }
            }

        }

        /**
         * Floor, middle and ceiling labels use the default locale's number format. The middle uses
         * integer division: 1..10 gives 1 + 9/2 = 5, and 0..7 gives 3.
         */
        fun setIndices(minMax: Pair<Int, Int>) {
            itemView.findViewById<TextView>(R.id.valueFloor)?.text =
                    NumberFormat.getInstance().format(minMax.first)
            itemView.findViewById<TextView>(R.id.valueMid)?.text =
                    NumberFormat.getInstance().format(minMax.first + (minMax.second - minMax.first) / 2)
            itemView.findViewById<TextView>(R.id.valueCeil)?.text =
                    NumberFormat.getInstance().format(minMax.second)
        }
    }

    /**
     * After a slide, this shows the chosen number in place of the default text and stores it as
     * the answer.
     */
    class P10SliderViewHolder(itemView: View) : SliderViewHolder(itemView) {
        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            setIndices(question.getMinMax())

            // The slide listener is attached after super.setInstructions has already restored any
            // earlier value.
            itemView.findViewById<SlideToSelect>(R.id.selectionSlider)?.let { slider ->
                slider.setOnSlide { value ->
                    itemView.findViewById<TextView>(R.id.selectionSliderDefaultValue)?.visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.selectionSliderValue)?.text = value.toString()
                    itemView.findViewById<TextView>(R.id.selectionSliderValue)?.visibility = View.VISIBLE
                    // The slid value goes straight into the question; sliders never touch the
                    // answer set.
                    question.setAnswer(value)
                }
            }

        }
    }

    /**
     * VAS variant: no tick marks, no floor, middle or ceiling labels set here, and a check mark
     * instead of the number once the user slides.
     */
    class VasSliderViewHolder(itemView: View) : SliderViewHolder(itemView) {
        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            itemView.findViewById<SlideToSelect>(R.id.selectionSlider)?.let { slider ->
                slider.setShouldDrawTickMarks(false)
                slider.setOnSlide { value ->
                    itemView.findViewById<TextView>(R.id.selectionSliderDefaultValue)?.visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.selectionCheck)?.visibility = View.VISIBLE
                    question.setAnswer(value)
                }
            }
        }
    }

    /**
     * This is an inner class, unlike the other holders, but its code uses no member of the
     * adapter.
     */
    inner class NrsSliderViewHolder(itemView: View) : SliderViewHolder(itemView) {
        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            setIndices(question.getMinMax())

            // A middle label appears only when there are exactly three answers, and its text is
            // taken from the second one.
            if (question.surveyAnswers.size == 3) {
                itemView.findViewById<TextView>(R.id.moderatePain)?.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.moderatePain)?.text = question.surveyAnswers[1].name
            }

            // Sliding hides the default label with INVISIBLE, which keeps its space in the layout,
            // unlike the GONE used by the P10 and VAS holders.
            itemView.findViewById<SlideToSelect>(R.id.selectionSlider)?.let { slider ->
                slider.setOnSlide { value ->
                    itemView.findViewById<TextView>(R.id.selectionSliderDefaultValue)?.visibility = View.INVISIBLE

                    question.setAnswer(value)
                }
            }
        }
    }

    /**
     * Tick marks are drawn, and the number is shown after each slide.
     */
    class IncrementsSliderViewHolder(itemView: View) : SliderViewHolder(itemView) {
        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            setIndices(question.getMinMax())

            if (question.surveyAnswers.size == 3) {
                itemView.findViewById<TextView>(R.id.moderatePain)?.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.moderatePain)?.text = question.surveyAnswers[1].name
            }

            itemView.findViewById<SlideToSelect>(R.id.selectionSlider)?.let { slider ->
                slider.setShouldDrawTickMarks(true)
                // The tick count is fixed at 10 whatever range getMinMax returns.
                slider.setTickCount(10)
                slider.setOnSlide { value ->
                    itemView.findViewById<TextView>(R.id.selectionSliderDefaultValue)?.visibility = View.INVISIBLE

                    itemView.findViewById<TextView>(R.id.selectionSliderValue)?.text = value.toString()
                    itemView.findViewById<TextView>(R.id.selectionSliderValue)?.visibility = View.VISIBLE

                    question.setAnswer(value)
                }
            }
        }
    }

    /**
     * Same as the increments holder, but without tick marks and without showing the number.
     */
    class NoIncrementsSliderViewHolder(itemView: View) : SliderViewHolder(itemView) {
        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            setIndices(question.getMinMax())

            if (question.surveyAnswers.size == 3) {
                itemView.findViewById<TextView>(R.id.moderatePain)?.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.moderatePain)?.text = question.surveyAnswers[1].name
            }

            itemView.findViewById<SlideToSelect>(R.id.selectionSlider)?.let { slider ->
                slider.setShouldDrawTickMarks(false)
                slider.setOnSlide { value ->
                    itemView.findViewById<TextView>(R.id.selectionSliderDefaultValue)?.visibility = View.INVISIBLE

                    question.setAnswer(value)
                }
            }
        }
    }

    /**
     * Vertical layout with tick marks; showLabel only controls the visibility of
     * selectionSliderLabel.
     */
    class IncrementsSliderVerticalViewHolder(
            itemView: View,
            private val showLabel: Boolean = true
    ) : SliderViewHolder(itemView) {
        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            setIndices(question.getMinMax())

            // GONE removes the label's space when showLabel is false; because this runs on every
            // bind, a holder's label always matches its flag.
            itemView.findViewById<TextView>(R.id.selectionSliderLabel)?.visibility = if (showLabel) View.VISIBLE else View.GONE

            itemView.findViewById<SlideToSelect>(R.id.selectionSlider)?.let { slider ->
                slider.setShouldDrawTickMarks(true)
                slider.setTickCount(10)
                slider.setOnSlide { value ->
                    itemView.findViewById<TextView>(R.id.selectionSliderValue)?.visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.selectionSliderValue)?.text = value.toString()
                    itemView.findViewById<TextView>(R.id.selectionSliderDefaultValue)?.visibility = View.INVISIBLE

                    question.setAnswer(value)
                }
            }
        }
    }

    /**
     * Numeric entry bounded by the first and last answer values. Each text change sets the
     * question's answer, and empty or negative text clears it.
     */
    class FaamViewHolder(itemView: View) : ViewHolder(itemView) {
        /**
         * Holds the watcher added by the latest bind, so the next bind can detach it before
         * binding another question.
         */
        private var textWatcher: TextWatcher? = null

        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            // This is still empty when setRangeInput first runs below. The focus listener and
            // watcher capture the variable itself, so they later read the range text assigned to
            // it.
            var inputHint = ""

            // The watcher of an earlier bind is removed, so it writes nothing into its question.
            textWatcher?.let { itemView.findViewById<AppCompatEditText>(R.id.numberInput)?.removeTextChangedListener(it) }
            // Plain let, not ?.let, makes this block run with a null key too, and setText(null)
            // then empties the field.
            question.answers.entries.firstOrNull()?.key.let { value ->
                itemView.findViewById<AppCompatEditText>(R.id.numberInput)?.setText(value?.toString())
                // setText runs before the TextWatcher below is added, so the restored value is
                // applied here directly. A question without an answer clears an earlier one's text.
                setRangeInput(question, inputHint)
            }

            val minMax = question.getMinMax()
            // Answer values 0 and 100 give the hint "0-100".
            inputHint = "${minMax.first}-${minMax.second}"
            itemView.findViewById<AppCompatEditText>(R.id.numberInput)?.run {
                // This runs after the first setRangeInput call, which had set the hint from the
                // still-empty inputHint, so an empty field ends up showing the range.
                hint = inputHint
                // Assigning filters replaces the whole array, so InputFilterMinMax with this range
                // becomes the field's only filter.
                filters = arrayOf(InputFilterMinMax(minMax.first, minMax.second))
                // A view has a single focus listener, so each bind replaces the one set for the
                // earlier question.
                setOnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        // Gaining focus asks the system for the soft keyboard and hides the tip;
                        // if getSystemService returns null, no keyboard is requested.
                        view.context.getSystemService(InputMethodManager::class.java)
                                ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                        itemView.findViewById<TextView>(R.id.numberInputTip)?.visibility = View.GONE
                    } else {
                        // Losing focus shows the tip first; setRangeInput below hides it again
                        // when there is no valid number. An empty field therefore ends with the
                        // tip gone, the range hint and 24 sp text.
                        itemView.findViewById<TextView>(R.id.numberInputTip)?.visibility = View.VISIBLE
                    }
                    setRangeInput(question, inputHint)
                }
                // Only onTextChanged acts: it reruns setRangeInput on every edit, so each
                // keystroke sets or clears the answer.
                textWatcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                        setRangeInput(question, inputHint)
                    }
                }.also { addTextChangedListener(it) }
            }
        }

        // Empty or invalid input counts as -1 and clears the answer
        private fun setRangeInput(question: Question, inputHint: String) {
            itemView.findViewById<AppCompatEditText>(R.id.numberInput)?.let { input ->
                val value = input.text?.toString()?.toIntOrNull() ?: -1
                // Negative typed numbers such as "-5" land here too and clear the answer, just
                // like empty text.
                if (value < 0) {
                    when {
                        // With focus the field is ready for typing, with no hint and the large 48
                        // sp size; without focus it shows the range hint at 24 sp.
                        input.hasFocus() -> {
                            input.hint = ""
                            input.textSize = 48f
                        }
                        else -> {
                            input.hint = inputHint
                            input.textSize = 24f
                        }
                    }

                    // The tip is hidden whenever there is no valid value, whether or not the field
                    // has focus.
                    itemView.findViewById<TextView>(R.id.numberInputTip)?.visibility = View.GONE
                    question.clearAnswers()
                } else {
                    // A valid value always uses the large size with no hint. Typing "42" and then
                    // leaving the field keeps "42" at 48 sp and shows the tip.
                    input.textSize = 48f
                    input.hint = ""
                    if (!input.hasFocus()) {
                        itemView.findViewById<TextView>(R.id.numberInputTip)?.visibility = View.VISIBLE
                    }
                    // The answer is stored on every change, so typing "4" and then "42" sets 4 and
                    // then 42.
                    question.setAnswer(value)
                }
            }
        }
    }

    class DataEntryViewHolder(
            itemView: View,
            private val answerSet: MutableLiveData<AnswerSet>
    ) : ViewHolder(itemView) {

        override fun setInstructions(question: Question) {
            super.setInstructions(question)

            // The nested list comes from the data-entry branch of bindAdapterAndDecorators.
            bindAdapterAndDecorators(question, itemView.findViewById<RecyclerView>(R.id.surveyAnswers), answerSet)
        }
    }
}

/**
 * Pairs the first and last answer values in list order and needs a non-empty list. One answer
 * gives equal ends, and a descending list such as 10 then 0 gives (10, 0), whose toRange is empty.
 */
fun CalendarEventApi.Question.getMinMax(): Pair<Int, Int> {
    return surveyAnswers.first().value.toInt() to surveyAnswers.last().value.toInt()
}

/**
 * Inclusive, step-1 progression; it is empty when first is larger than second.
 */
fun Pair<Int, Int>.toRange(): IntProgression = first..second

/**
 * Registers one observer per nested answer list. It stores the observer as a tag under
 * R.id.surveyAnswers so the next bind can remove it.
 */
fun RecyclerView.observeAnswerSet(
    model: com.calvirio.surveys.Question,
    answerSet: LiveData<AnswerSet>
) {
    // This returns null when neither the list nor any parent carries a lifecycle owner; then
    // nothing is observed and no tag is stored. Once the owner is active, LiveData delivers its
    // current value to the new observer.
    findViewTreeLifecycleOwner()?.let { owner ->
        // Kept on the list, so the next bind of it can remove this observer.
        answerSet.observe(owner, Observer<AnswerSet> {
            // Each change replaces the question's answerIds with a mutable copy of the flattened
            // answer set.
            model.question.answerIds = it.flattenToAnswers().toMutableMap()

            // Scrolls to the first row whose answer the set reports as invalid. Rows that are not
            // AnswerBehavior, or that have no answer, are skipped, and takeIf drops indexOfFirst's
            // -1 when nothing matches.
            model.items.asSequence()
                     .map { it.first as? AnswerBehavior }
                     .indexOfFirst { question -> question?.answer?.let { answer -> it.isInvalid(answer.id) } == true }
                     .takeIf { it >= 0 }
                     ?.let { scrollToPosition(it) }

            // Only rows whose notifyChanged returns true are redrawn, and each row's index in
            // model.items is used as its adapter position.
            model.items.forEachIndexed { index, questionItemPair ->
                if (questionItemPair.first.notifyChanged()) {
                    adapter?.notifyItemChanged(index)
                }
            }
        }.also { setTag(R.id.surveyAnswers, it) })
    }
}

/**
 * checks to see if a page is suitable to be presented without a scrollable container (e.g. Scrollview)
 */
fun CalendarEventApi.Page.isSimplePage(): Boolean  {
    // Only a page with exactly one question can be simple.
    if (questions.size == 1) {
        // True only for these three categories; sliders, numeric entry and the older
        // multiple-choice categories give false.
        return when(questions.first().questionCategory) {
            SurveyQuestionCategory.MULTIPLE_CHOICE_CHOOSE_ONE,
            SurveyQuestionCategory.MULTIPLE_CHOICE_CHOOSE_MANY,
            SurveyQuestionCategory.DATA_ENTRY -> true
            else -> false
        }
    }
    return false
}

/**
 * Returns true after installing an adapter and decorations for a supported category, and false
 * otherwise. Even on false, the list's earlier observer has already been removed.
 */
fun CalendarEventApi.Question.bindAdapterAndDecorators(
    recyclerView: RecyclerView,
    answerSet: MutableLiveData<AnswerSet>,
    simplePage: Boolean = false
): Boolean {
    // The observer of an earlier bind of this list is removed before the answer set is reset, so
    // it writes nothing more into the question bound then.
    (recyclerView.getTag(R.id.surveyAnswers) as? Observer<AnswerSet>)?.let { answerSet.removeObserver(it) }
    // Each branch yields an adapter paired with its decorators. An unsupported category returns
    // false before the RecyclerView's adapter or decorations change.
    when (questionCategory) {
        SurveyQuestionCategory.DATA_ENTRY -> {
            // The reset runs before the builder and observer are created, so the observer's first
            // delivery is this empty set. SurveyQuestionAdapter hands one answer set to all its
            // holders, so observers registered by other lists receive this reset too.
            answerSet.value = DataEntryAnswerSet.EmptySet()

            val builder = DataEntryQuestionBuilder(this, answerSet)
            // simplePage puts a heading row inside the list; SurveyQuestionAdapter's holders pass
            // false and bind the heading themselves.
            if (simplePage) builder.addHeading()

            val dataEntryQuestion = builder.build()
            val dataEntryAdapter = SurveyQuestionDisplayAdapter(dataEntryQuestion)
            recyclerView.observeAnswerSet(dataEntryQuestion, answerSet)

            // Data entry gets no decorations, so the loop below only removes earlier ones.
            dataEntryAdapter to emptyList()
        }
        SurveyQuestionCategory.MULTIPLE_CHOICE_CHOOSE_MANY -> {
            // Choose-many starts from a fresh ChooseManyAnswerSet, reset under the same rules as
            // the data-entry branch.
            answerSet.value = ChooseManyAnswerSet()

            val builder = ChooseManyQuestionBuilder(this, answerSet)
            if (simplePage) builder.addHeading()
            val chooseManyQuestion = builder.build()

            val mcCheckboxAdapter = SurveyQuestionDisplayAdapter(chooseManyQuestion)
            recyclerView.observeAnswerSet(chooseManyQuestion, answerSet)

            // The lambda gets a row's model and a function returning the next row's model. It
            // returns true for an Item whose next row exists and is not a Footer, and for a
            // SubItem whose next row exists and is neither a SubItem nor a Footer, so a run of
            // sub-items counts once at its end. It always returns true for Heading, Footer and
            // DetailedHeading, and false for anything else.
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

            // If the drawable is missing, the decorator's drawable is left as it was constructed.
            ContextCompat.getDrawable(recyclerView.context, R.drawable.todo_list_divider)?.let {
                sectionDividerItemDecorator.drawable = it
            }

            // Rect(left, top, right, bottom) gives a left-only inset of margin_standard, applied
            // to SubItem and SubIntValue rows.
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

            // Same rule as choose-many, except that Heading and DetailedHeading rows are not among
            // the true cases here.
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
                sectionDividerItemDecorator.drawable = it
            }

            // Only SubItem rows are inset in the choose-one list.
            val subItemDecorator = InsetItemDecorator(
                Rect(recyclerView.context.resources.getDimensionPixelSize(R.dimen.margin_standard), 0, 0, 0)
            ) { model -> model is SubItem }

            mcRadioAdapter to listOf(sectionDividerItemDecorator, subItemDecorator)
        }
        SurveyQuestionCategory.MULTIPLE_CHOICE,
        SurveyQuestionCategory.MULTIPLE_CHOICE_MANY -> {
            // The flag is true only for MULTIPLE_CHOICE_MANY.
            val mcMany = questionCategory == SurveyQuestionCategory.MULTIPLE_CHOICE_MANY

            // These categories neither reset nor observe the answer set; the adapter is built from
            // the question and the flag alone.
            val mcAdapter = SurveyMultipleChoiceAdapter(this, mcMany)

            val dividerItemDecorator = DividerItemDecoration(
                recyclerView.context,
                DividerItemDecoration.VERTICAL
            )

            // DividerItemDecoration keeps its theme's list divider when this drawable is missing.
            ContextCompat.getDrawable(recyclerView.context, R.drawable.todo_list_divider)?.let {
                dividerItemDecorator.setDrawable(it)
            }

            mcAdapter to listOf(dividerItemDecorator)
        }
        else -> return false
    }.also { (adapter, decorators) ->
        recyclerView.adapter = adapter
        // The decorations of an earlier bind are removed, so binding twice does not stack them.
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
        // Added after the removal loop, so the list ends with exactly this branch's decorations:
        // two for choose-one or choose-many, one here and none for data entry.
        decorators.forEach { recyclerView.addItemDecoration(it) }
    }

    // Reached only by supported categories, since the else branch has already returned false.
    return true
}

/**
 * The extension above compiles to a static method with the same JVM parameters, so this
 * non-extension form needs its own JVM name to avoid a clash; it only delegates.
 */
@JvmName("bindQuestionAdapterAndDecorators")
fun bindAdapterAndDecorators(question: CalendarEventApi.Question, recyclerView: RecyclerView,
    answerSet: MutableLiveData<AnswerSet>, simplePage: Boolean = false) =
    question.bindAdapterAndDecorators(recyclerView, answerSet, simplePage)

/**
 * Fills heading, instructions and sub-text wherever the layout has those views, passing each view
 * and its text to AppHelper.goneIfEmpty.
 */
fun View.bindQuestionHeading(question: CalendarEventApi.Question) {
    findViewById<AppCompatTextView>(R.id.surveyHeading)?.let {
        AppHelper.goneIfEmpty(it, question.questionHeader)
    }
    findViewById<AppCompatTextView>(R.id.surveyInstructions)?.let {
        // The two-character sequence backslash-n in the text is replaced with an HTML break tag.
        AppHelper.goneIfEmpty(it, question.questionText.replace("\\n", "<br />"))
    }
    findViewById<AppCompatTextView>(R.id.surveySubText)?.let {
        // Sub-text is optional; a null value is passed on as it is.
        AppHelper.goneIfEmpty(it, question.questionSubText?.replace("\\n", "<br />"))
    }
}

/**
 * Same footer binding as ViewHolder.setFooter, for any view that contains surveyFooter.
 */
fun View.bindPageFooter(footer: String?) {
    findViewById<AppCompatTextView>(R.id.surveyFooter)?.let {
        AppHelper.goneIfEmpty(it, footer)
    }
}
