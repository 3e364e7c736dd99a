/*
 * On click, shows DialogHelper's alert on the host activity. The alert uses the pain rating lock
 * title and text, an okay label and an exclamation icon. requireActivity throws if the fragment is
 * detached.
 */
package com.calvirio.home

import android.view.View
import com.calvirio.R
import com.calvirio.utils.DialogHelper

internal class PainRatingLockDialogClick(
    private val fragment: TabHomeFragment,
) : (View) -> Unit {
    override fun invoke(view: View) {
        DialogHelper.alertDialog(
            fragment.requireActivity(),
            R.string.pain_rating_lock_modal_title,
            R.string.gen_okay,
            R.string.pain_rating_lock_modal_text,
            R.drawable.ic_icon_alert_exclamation,
            null
        )
    }
}
