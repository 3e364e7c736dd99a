/*
 * Builds a phone number input with a country picker. The init block picks the country that matches
 * the device locale, or else the first listed country, and shows its flag. Tapping the start icon
 * opens a dialog, and the country chosen there replaces the current one. setFlag swaps the
 * formatting watcher so that only one is attached at a time. getPhoneNumber parses the typed text
 * against the selected country's region and returns the calling code and national number as
 * strings, or two nulls when parsing fails or the number is invalid.
 */
package com.calvirio.widgets

import android.content.Context
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calvirio.R
import com.calvirio.login.CountryCode
import com.calvirio.login.CountryCodeAdapter
import com.calvirio.utils.TextDrawable
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber
import java.util.Locale

class PhoneNumberView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private var textWatcher: TextWatcher? = null

    /**
     * Region used when parsing and formatting; it stays null only when the country list is empty.
     */
    internal var selectedCountry: CountryCode? = null

    init {
        View.inflate(context, R.layout.widget_phone_number, this)
        val country = Locale.getDefault().country
        CountryCodeAdapter.getCountries(context).find { it.abbr == country }?.apply {
            selectedCountry = this
            setFlag(this)
        } ?: run {
            CountryCodeAdapter.getCountries(context).firstOrNull()?.apply {
                selectedCountry = this
                setFlag(this)
            }
        }
        findViewById<TextInputLayout>(R.id.phoneNumberLayout).setStartIconOnClickListener {
            val countries = CountryCodeAdapter.getCountries(context)
            // The dialog opens with the current country preselected; indexOfFirst yields -1 when
            // no entry matches.
            ListViewDialog(context, CountryCodeAdapter(countries.indexOfFirst { it.abbr == (selectedCountry?.abbr ?: country) }, CountryCodeAdapter.getCountries(context))) { selectedCountry = it; setFlag(it) }
                .show()
        }
    }

    internal fun setFlag(country: CountryCode) {
        // The previous watcher is removed first, so that two formatters never rewrite the same
        // text with different regions.
        textWatcher?.let(findViewById<TextInputEditText>(R.id.phoneNumberInput)::removeTextChangedListener)
        textWatcher = PhoneNumberFormattingTextWatcher(country.abbr).also {
            findViewById<TextInputEditText>(R.id.phoneNumberInput).addTextChangedListener(it)
        }
        findViewById<TextInputLayout>(R.id.phoneNumberLayout).startIconDrawable =
            TextDrawable(context.resources, country.flag)
    }

    val phoneNumber: Pair<String?, String?>
        /**
         * JvmName keeps this getter from clashing with getPhoneNumber on the JVM; both names parse
         * the input afresh on every read.
         */
        @JvmName("phoneNumber") get() = getPhoneNumber()

    fun getPhoneNumber(): Pair<String?, String?> {
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        val phoneNumber: Phonenumber.PhoneNumber? = try {
            phoneUtil.parse(findViewById<TextInputEditText>(R.id.phoneNumberInput).text?.toString(), selectedCountry?.abbr)
        }
        catch (ex: NumberParseException) {
            null
        }
        // A number that parses but fails isValidNumber, such as one with too few digits for its
        // region, gives Pair(null, null), the same as a parse error.
        return if(phoneNumber?.let(phoneUtil::isValidNumber) == true) {
            val prefix = phoneNumber.countryCode.toString()
            val number = phoneNumber.nationalNumber.toString()
            Pair(prefix, number)
        }
        else Pair(null, null)
    }
}
