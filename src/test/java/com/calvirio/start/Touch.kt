package com.calvirio.start

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.calvirio.AppRun
import com.calvirio.utils.EncryptedPreferences

/** As on a new install: the app's encrypted preferences object outlives each test's application in this JVM. */
internal fun freshPreferences() = EncryptedPreferences.getSharedPreferences().edit().clear().commit()

/** Touches [view] at (x, y) of the view through its window, so covered, hidden or disabled views don't respond. */
internal fun touch(view: View, vararg points: Pair<Float, Float>) {
    AppRun.idle(100)
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val t = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, at[0] + x, at[1] + y, 0))
    }
    AppRun.idle(700)
}

/** A finger's tap on the middle of [view]. */
internal fun tap(view: View) = touch(view, view.width / 2f to view.height / 2f, view.width / 2f to view.height / 2f)

/** A tap on [word] inside [text], e.g. a link. */
internal fun tapWord(text: TextView, word: String) {
    val start = text.text.indexOf(word).also { check(it >= 0) { "No \"$word\" in \"${text.text}\"" } }
    val layout = text.layout
    val x = text.totalPaddingLeft + layout.getPrimaryHorizontal(start + word.length / 2)
    val y = text.totalPaddingTop + (layout.getLineTop(layout.getLineForOffset(start)) + layout.getLineBottom(layout.getLineForOffset(start))) / 2f
    touch(text, x to y, x to y)
}

/** A swipe across the middle of [view] to the next page, or to the previous one. */
internal fun swipe(view: View, forward: Boolean = true) {
    val y = view.height / 2f
    val (from, to) = if (forward) view.width * 0.9f to view.width * 0.1f else view.width * 0.1f to view.width * 0.9f
    touch(view, *(0..10).map { from + (to - from) * it / 10 to y }.toTypedArray())
}
