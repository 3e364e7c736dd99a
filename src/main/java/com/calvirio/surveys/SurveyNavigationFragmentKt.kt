/*
 * Adds a View extension that switches between VISIBLE and GONE and plays a half-second alpha fade.
 */
@file:JvmName("SurveyNavigationFragmentKt")

package com.calvirio.surveys

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation

fun View.fade(fadeIn: Boolean = true) {

    // Returns early when the view is already in the target state, so repeated updates do not
    // replay the fade.
    if ((visibility == View.VISIBLE) == fadeIn) return

    val fadeInAnim = AlphaAnimation(0.0f, 1.0f)
    val fadeOutAnim = AlphaAnimation(1.0f, 0.0f)
    (if (fadeIn) fadeInAnim else fadeOutAnim).apply {
        interpolator = AccelerateInterpolator()
        duration = 500
    }.start()

    visibility = if (fadeIn) View.VISIBLE else View.GONE
    animation = if (fadeIn) fadeInAnim else fadeOutAnim
}
