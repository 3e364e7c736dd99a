package com.calvirio.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import com.calvirio.R

/**
 * A toolbar that supports a curved-hill-shaped header.
 *
 * @see titleImage
 * @see title
 */
class CurvedHeaderToolbar
/**
 * Allows custom XML to use this view
 */
constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * The drawable resource for the image to display instead of a string title.
     *
     * Set this in the XML using
     * ```
     * app:titleImage="@drawable/title_image"
     * ```
     * or programmatically using
     * ```
     * viewName.titleImage = R.drawable.title_image
     * ```
     */
    var titleImage: Int? = null
        set(value) {
            // A null value clears the image. The title text is cleared either way, so setting an
            // image always hides the text title.
            field = value

            // Run safe call in case the view doesn't exist yet
            value?.let {
                findViewById<ImageView>(R.id.toolbarTitleImage)?.setImageResource(it)
            } ?: findViewById<ImageView>(R.id.toolbarTitleImage).setImageDrawable(null)

            // Clear the text so only the image shows
            findViewById<AppCompatTextView>(R.id.toolbarTitle)?.text = ""
        }

    /**
     * The title that the view will display.
     *
     * Set this in the XML using
     * ```
     * app:title="title"
     * ```
     * or programmatically using
     * ```
     * viewName.title = "title"
     * ```
     */
    var title: String = ""
        set(value) {
            // Setting the title clears the image, and setting titleImage clears the text.
            // Whichever is assigned last is the one shown.
            field = value

            // Run safe calls in case the views don't exist yet
            findViewById<AppCompatTextView>(R.id.toolbarTitle)?.text = value
            findViewById<ImageView>(R.id.toolbarTitleImage)?.setImageDrawable(null)

            // Update the views
            invalidate()
            requestLayout()
        }

    /**
     * The drawable resource used as the header background.
     */
    @get:JvmName("getBackground_2")
    var background: Int = R.drawable.header_curve
        set(value) {
            // Only assignments reach the view. init never applies the default, so the layout's own
            // background stays until this is set.
            field = value

            // Run safe call in case the view doesn't exist yet
            findViewById<View>(R.id.toolbarBackground)?.setBackgroundResource(value)
        }

    init {
        // The layout must be inflated before the attributes are applied. The setters look up child
        // views and would otherwise find nothing to update.
        inflate(context, R.layout.curved_header_toolbar, this)

        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.CurvedHeaderToolbar, 0, 0)

        try {
            // If the value isn't set in the XML, use the default value, nothing
            title = attributes.getString(0) ?: ""

            // -1 represents no titleImage drawable attribute
            val imageResId = attributes.getResourceId(1, -1)
            // This runs after title. When both attributes are set in XML, the image wins and the
            // text is cleared.
            this.titleImage = if (imageResId == -1) {
                null
            } else {
                imageResId
            }

        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            attributes.recycle()
        }
    }

    /**
     * Adds a clickable icon to the start of this toolbar.
     * @param drawableResource The drawable to use for the icon
     * @param onClickListener The callback to use when the icon is clicked
     */
    fun setStartIcon(@DrawableRes drawableResource: Int, onClickListener: OnClickListener) {
        findViewById<ImageView>(R.id.toolbarStartIcon)?.apply {
            visibility = VISIBLE
            setImageResource(drawableResource)
            setOnClickListener(onClickListener)
        }
    }

    fun clearStartIcon() {
        // GONE frees the icon's space. setStartIcon makes it VISIBLE again.
        findViewById<ImageView>(R.id.toolbarStartIcon)?.visibility = GONE
    }
}
