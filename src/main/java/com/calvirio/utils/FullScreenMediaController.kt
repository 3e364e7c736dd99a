/*
 * Media controller that adds an image button at its end edge whenever it is anchored, and picks
 * that button's icon from the launching activity's intent.
 */
package com.calvirio.utils

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.MediaController

import com.calvirio.R

class FullScreenMediaController(context: Context) : MediaController(context) {
    private var fullScreen: ImageButton? = null
    private var isFullScreen : String? = null

    override fun setAnchorView(view: View) {
        super.setAnchorView(view)
        fullScreen = ImageButton(super.getContext())

        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.END
        // FrameLayout margins are in pixels, so this gap does not scale with screen density.
        lp.rightMargin = 80
        addView(fullScreen, lp)
        // The context must be an Activity or this cast throws.
        isFullScreen = (context as Activity).intent.getStringExtra("fullScreenInd")
        // Any value other than "y", including a missing extra, gets the arrow icon; "y" leaves the
        // button without an image.
        if("y" != isFullScreen) {
            fullScreen!!.setImageResource(R.drawable.ic_icon_arrow_right_teal)
        }
    }
}
