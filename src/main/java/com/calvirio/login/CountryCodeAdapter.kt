/*
 * Shows a selectable RecyclerView list of countries with flag, localized name and dialing prefix,
 * and tracks one highlighted row. The companion builds the country list from libphonenumber's
 * supported regions, sorts it by display name and caches it until the stored locale changes. The
 * adapter binds rows from the array it is given and paints the focused row in a separate color.
 * Tapping a row moves the focus by redrawing the old and new rows. getSelected reads the array at
 * the focused index, so focusedItem must be a valid index when it is called.
 */
package com.calvirio.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.calvirio.R
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.LanguageUtil
import com.calvirio.widgets.ListSelectAdapter

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.util.Locale

class CountryCodeAdapter(private var focusedItem: Int, private val array: Array<CountryCode>) : ListSelectAdapter<CountryCodeAdapter.CountryCodeViewHolder, CountryCode>() {
    companion object {
        private var countries: Array<CountryCode>? = null
        private var locale: Locale = EncryptedPreferences.locale

        // Rebuilt when the app locale changes so the display names follow it
        fun getCountries(context: Context): Array<CountryCode> {
            // Builds when nothing is cached yet or when the stored locale differs from the one
            // recorded at the last build.
            if (countries == null || locale != EncryptedPreferences.locale) {
                locale = EncryptedPreferences.locale
                val phoneUtil = PhoneNumberUtil.createInstance(context)
                countries = phoneUtil.supportedRegions
                    .map {
                        // For a region such as "DE", the code field becomes "+" followed by its
                        // calling code, "+49".
                        CountryCode(
                            it,
                            LanguageUtil.getFlagEmojiForCountryCode(it),
                            Locale("", it).displayName,
                            "+" + phoneUtil.getCountryCodeForRegion(it).toString()
                        )
                    }
                    .sortedBy { it.name }
                    .toTypedArray()
            }
            // Not null here, because the branch above assigns the cache whenever it was null.
            return countries!!
        }
    }

    private val selectedColor = R.color.blue1
    private val defaultColor = R.color.grey1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryCodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_country_code, parent, false)
        return CountryCodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryCodeViewHolder, position: Int) {
        val ctx = holder.itemView.context
        // Every bind sets the background explicitly, because a recycled row would otherwise keep
        // the selected color from its earlier position.
        if (focusedItem == position) {
            holder.itemView.setBackgroundColor(ctx.getColor(selectedColor))
        } else {
            holder.itemView.setBackgroundColor(ctx.getColor(defaultColor))
        }
        val item = array[position]

        holder.flagView.text = item.flag
        holder.nameView.text = item.name
        holder.codeView.text = item.code
    }

    override fun getItemCount() = array.size

    /**
     * Throws if focusedItem is outside the array, for example when it is negative or the array is
     * empty.
     */
    override fun getSelected(): CountryCode {
        return array[focusedItem]
    }

    override fun getSelectedIndex(): Int {
        return focusedItem
    }

    inner class CountryCodeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var flagView: AppCompatTextView = v.findViewById(R.id.countryFlag)
        var nameView: AppCompatTextView = v.findViewById(R.id.countryName)
        var codeView: AppCompatTextView = v.findViewById(R.id.countryCode)

        init {
            // Click listener
            v.setOnClickListener {
                // Redraws the previously focused row first so it falls back to the default color,
                // then redraws the tapped row in the selected color.
                notifyItemChanged(focusedItem)
                focusedItem = layoutPosition
                notifyItemChanged(focusedItem)
            }
        }
    }
}
