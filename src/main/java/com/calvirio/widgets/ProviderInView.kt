/*
 * Shows a sentence with the country name as a tappable link. Setting countryName builds the
 * sentence around the name and marks the name's range with a span that calls onCountryClick. It
 * also enables link movement so that taps reach the span. The init block inflates the layout and
 * reads the starting name from the styled attributes.
 */
package com.calvirio.widgets

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.calvirio.R
import com.calvirio.utils.ClickableSpanNoUnderline

class ProviderInView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

  var onCountryClick: (() -> Unit)? = null
    @JvmName("onCountryClick") set

  fun setOnCountryClick(click: (() -> Unit)?) { onCountryClick = click }

  fun setCountryName(name: String?) { countryName = name }

  var countryName: String? = null
    /**
     * A null value falls back to the picker description string, so the stored field is never null
     * after an assignment.
     */
    @JvmName("countryName") set(newValue) {
      val countryName = newValue
          ?: context.getString(R.string.provider_country_picker_desc)
      val text = context.getString(R.string.provider_select_country_button, countryName)
      // Case-insensitive search for where the name sits inside the formatted sentence; for
      // example, a name at index 13 with length 5 gives a span from 13 to 18.
      val start = text.indexOf(countryName, 0, true)
      findViewById<TextView>(R.id.providerInText)?.apply {
        val spannableString = SpannableString(text)
        spannableString.setSpan(
          ClickableSpanNoUnderline {
            // The handler is read at tap time, so a callback set after the name still takes
            // effect.
            onCountryClick?.invoke()
          },
          start,
          start + countryName.length,
          Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        this.text = spannableString
      }
      // Without LinkMovementMethod the ClickableSpan gets no taps; a transparent highlight hides
      // the press tint.
      findViewById<TextView>(R.id.providerInText)?.movementMethod =
          LinkMovementMethod.getInstance()
      findViewById<TextView>(R.id.providerInText)?.highlightColor = Color.TRANSPARENT
      field = countryName
    }

  init {
    inflate(context, R.layout.widget_provider_in, this)
    // MyMoText_Label, the default style resource, supplies values that the XML attributes leave
    // out.
    val styleables = context.theme.obtainStyledAttributes(
      attrs,
      R.styleable.ProviderInSelection,
      0,
      R.style.MyMoText_Label
    )
    setStyleables(styleables)
    styleables.recycle()
  }

  private fun setStyleables(styleables: TypedArray) {
    // Index 0 is the first attribute declared in ProviderInSelection.
    countryName = styleables.getString(0)
  }
}
