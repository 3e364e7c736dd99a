/*
 * Renders one onboarding page from its argument Bundle. onCreate copies the title, content and
 * drawable resource IDs into fields, and onBindViewModel fills in the title, the HTML message and
 * the image from them. newBundle builds the matching Bundle, using the keys defined in
 * TaskFragmentKt.
 */
package com.calvirio.onboarding

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.utils.AppHelper

/**
 * Default onboarding page.
 */
class TaskFragment: ZimmerFragment() {
    override val viewResID: Int = R.layout.fragment_task_layout

    var content: Int? = null

    var title: Int? = null

    var drawable: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt returns 0 for a missing key, so a page created without a title gets 0
            // here.
            title = it.getInt(ARG_TITLE)
            content = it.getInt(ARG_CONTENT)
            drawable = it.getInt(ARG_DRAWABLE)
        }
    }

    override fun onBindViewModel(view: View) {
        // A value of 0 means the argument was not set
        title?.takeIf { it != 0 }?.let {
            // The title view is shown only for pages that pass a title.
            this.view?.findViewById<TextView>(R.id.taskTitle)?.visibility = View.VISIBLE
            this.view?.findViewById<TextView>(R.id.taskTitle)?.text = getString(it)
        }
        content?.takeIf { it != 0 }?.let {
            this.view?.findViewById<TextView>(R.id.taskMessage)?.text = AppHelper.fromEscapedHtml(getString(it))
        }
        drawable?.takeIf { it != 0 }?.let {
            this.view?.findViewById<ImageView>(R.id.taskImage)?.setImageResource(it)
            this.view?.findViewById<ImageView>(R.id.taskImage)?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
    }

    companion object {

        fun newBundle(
            content: Int,
            @DrawableRes drawable: Int,
            title: Int? = null
        ): Bundle {
            val args = Bundle()
            args.putInt(ARG_CONTENT, content)
            args.putInt(ARG_DRAWABLE, drawable)
            // Leaving the title out omits the key, which later reads back as 0 and keeps the title
            // hidden.
            title?.let { args.putInt(ARG_TITLE, title) }
            return args
        }
    }
}
