package com.calvirio.widgets

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.DatePicker
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.utils.DateHelper
import com.calvirio.utils.setOnDebounceClickListener
import java.util.Calendar
import java.util.Date

/**
 * A view to wrap the date of birth fields and default values for use.
 */
class DateOfBirthView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * The date picked in this view. Each DateOfBirthView keeps its own value, and it is
     * handed to the picker fragment when the picker is shown.
     */
    private var date: Date? = null

    private var dialogLastShowedTime: Long = 0
    private val dialogShowInterval = 1000

    /**
     * Retrieve the user's entered DOB, or null if they have not entered one.
     */
    fun getDateOfBirth(): Date? = date

    val dateOfBirth: Date?
        @JvmName("dateOfBirth") get() = date

    init {
        inflate(context, R.layout.widget_date_of_birth, this)

        // One fragment is created per view and reused each time the picker is shown.
        val datePicker = DatePickerFragment(DatePickerDialog.OnDateSetListener { view, yearY, monthM, dayD ->
            findViewById<MaterialAutoCompleteTextView>(R.id.dateOfBirthInput).text?.clear()
            // retrieve and format the selected date to the input
            val calendar = Calendar.getInstance()
            // Calendar.getInstance keeps the current time of day; only the date fields are
            // replaced. MONTH is zero-based, as the picker supplies it.
            calendar.set(Calendar.YEAR, yearY)
            calendar.set(Calendar.MONTH, monthM)
            calendar.set(Calendar.DAY_OF_MONTH, dayD)

            date = calendar.time

            // The text was cleared above, so the field holds just this one formatted date.
            findViewById<MaterialAutoCompleteTextView>(R.id.dateOfBirthInput).text?.append(DateHelper.getLongDate(calendar.time))
        })
        // A picker restored with a recreated activity reports to this view, which replaces the old one.
        (getActivity()?.supportFragmentManager?.findFragmentByTag("datePicker") as? DatePickerFragment)?.callback = datePicker.callback

        // Both click and focus gain call showDatePicker. The debounce there keeps them from
        // opening two dialogs together.
        findViewById<MaterialAutoCompleteTextView>(R.id.dateOfBirthInput).setOnDebounceClickListener {
            showDatePicker(datePicker)
        }

        // On input view get selected open datepicker dialog
        findViewById<MaterialAutoCompleteTextView>(R.id.dateOfBirthInput).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showDatePicker(datePicker)
            }
        }

    }

    // The picked date is kept with the view's state, so a view rebuilt from it still has it.
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putSerializable("date", date)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            date = state.getSerializable("date") as? Date
            super.onRestoreInstanceState(state.getParcelable("superState"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Creates a dialog to show a date picker for the date to select the users date of birth
     */
    class DatePickerFragment(internal var callback: DatePickerDialog.OnDateSetListener? = null) : DialogFragment(), DatePickerDialog.OnDateSetListener {

        internal var initialDate: Date? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Start from the stored date, or the current date if none was picked yet
            val dateOfBirth = initialDate ?: Date()
            // The dialog starts from the owning view's stored date, or from today if none has been
            // picked.
            val calendar = Calendar.getInstance().also { it.time = dateOfBirth }
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            return DatePickerDialog(
                requireActivity(), // Activity parent for this dialog
                this, // Listener for the selected date
                year, // Int for initial date picker year
                month, // Int for initial date picker month
                day // Int for initial date picker day of month
            )
        }

        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
            // The fragment is the dialog's listener and only forwards the picked date to the
            // view's callback.
            callback?.onDateSet(view, year, month, dayOfMonth)
        }
    }

    // Debouncing dialog click so we don't show more than one date picker dialog
    private fun showDatePicker(datePicker: DatePickerFragment) {
        val currentDate = System.currentTimeMillis()
        // Calls within 1000 ms of the last accepted one are dropped. The timestamp is updated even
        // when no activity is found or the picker is already visible.
        if (currentDate - dialogLastShowedTime > dialogShowInterval){
            dialogLastShowedTime = currentDate
            // If the activity is not null (it shouldn't be)
            getActivity()?.let {
                // hide vkb
                it.hideVKB()
                // if the datePicker is not showing
                if (!datePicker.isVisible) {
                    datePicker.initialDate = date
                    // Show the dialog datepicker.
                    datePicker.show(it.supportFragmentManager, "datePicker")
                }
            }

        }
    }

    /**
     * Allows the ability to launch a dialog without including the activity. Useful for when the end
     * user of the widget does not intend to use the supportFragmentManager
     */
    private fun getActivity(): ZimmerActivity? {
        var context = context
        // The ContextWrapper chain is unwrapped through baseContext until a ZimmerActivity is
        // found. With none, null is returned and no picker is shown.
        while (context is ContextWrapper) {
            if (context is ZimmerActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }
}
