/*
 * Lets the user pick a provider country from a list of radio buttons and saves the choice. The
 * country list arrives as LiveData from PreambleManager, and each emission rebuilds the radio
 * group; tapping an item records its code in selected. The Continue button writes selected back to
 * PreambleManager and then calls the activity's back handling to leave the screen. The toolbar
 * title, back icon and help icon are set on every resume, and the help icon opens an explanatory
 * dialog.
 */
package com.calvirio.login

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.ZimmerFragment
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.HelpButtonPressedListener
import com.calvirio.utils.setOnDebounceClickListener

/**
 * Argument key that decides whether the toolbar shows a back icon; it is read by showBackButton.
 */
const val PROVIDER_LOCATION_BACK = "com.calvirio.login.provider_location_back"

class ProviderLocationFragment : ZimmerFragment(), HelpButtonPressedListener {
    override val viewResID: Int = R.layout.fragment_provider_location

    /**
     * Starts from the stored code, so a country saved earlier is checked when the list is built;
     * null means nothing has been chosen yet.
     */
    private var selected: String? = PreambleManager.getProviderCountryCode()
    /**
     * Falls back to true both when the argument is absent and when the fragment has no arguments
     * at all.
     */
    private val showBackButton by lazy { arguments?.getBoolean(PROVIDER_LOCATION_BACK, true) ?: true }

    override fun onBindViewModel(view: View) {
        PreambleManager.getProviderCountries().observe(this) { countries ->
            inflateViews(countries)
        }

        // The fragment's own view, not the bound parameter
        this.view?.findViewById<Button>(R.id.providerLocationContinue)?.let { button ->
            button.setOnDebounceClickListener {
                // Saves whatever selected holds, which is still the stored code if no item was
                // tapped.
                PreambleManager.setProviderCountryCode(selected)
                zimmerActivity { it.onBackPressed() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        zimmerActivity {
            it.setToolbarTitleString(R.string.provider_country_picker_header)
            it.setHasBackIcon(showBackButton)
            it.setHasHelpIcon(true)
        }
    }

    /**
     * Returns false, reporting the press as unhandled, when the host is not a ZimmerActivity;
     * otherwise it shows the help dialog and reports the press as handled.
     */
    override fun onHelpButtonPressed(): Boolean {
        val activity = activity as? ZimmerActivity
            ?: return false

        DialogHelper.alertDialog(
            activity,
            R.string.provider_country_picker_header,
            R.string.gen_okay,
            R.string.provider_select_country_help,
            R.drawable.ic_question_circle
        )

        return true
    }

    private fun inflateViews(countries: List<Pair<String, String>>) {
        // Cleared first so that each new emission of the country list replaces the items instead
        // of appending to them.
        view!!.findViewById<RadioGroup>(R.id.providerLocationRadioGroup).removeAllViews()
        val inflater = LayoutInflater.from(context)
        // Each pair is (code, display name): the name becomes the label, and the code becomes both
        // the tag and the value stored in selected.
        countries.forEach { country ->
            (
                inflater.inflate(
                    R.layout.item_provider_location,
                    view?.findViewById(R.id.providerLocationRadioGroup),
                    false
                ) as? RadioButton
                )?.let { item ->
                item.text = country.second
                item.tag = country.first
                item.setOnClickListener {
                    selected = country.first
                    view?.findViewById<Button>(R.id.providerLocationContinue)?.isEnabled = true
                }

                view?.findViewById<RadioGroup>(R.id.providerLocationRadioGroup)?.addView(
                    item
                )

                // Checks the item that matches the current selection; RadioGroup.check works by
                // view id, so the item gets a freshly generated id first.
                if (selected == country.first) {
                    item.id = View.generateViewId()
                    item.isFocusable = true
                    view?.findViewById<RadioGroup>(R.id.providerLocationRadioGroup)?.check(item.id)
                    // Asks the group to give focus to the checked item.
                    item.parent?.requestChildFocus(item, item)
                }
            }
        }
    }
}
