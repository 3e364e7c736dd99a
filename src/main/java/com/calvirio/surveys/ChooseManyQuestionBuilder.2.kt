package com.calvirio.surveys

import android.view.View
import com.calvirio.R

const val EXCLUSIVE_VALUE = "__Exclusive__"

// The view holder is kept in the view's tag
var View.viewHolder: AnswerViewHolder
    get() = getTag(R.integer.view_holder_key) as AnswerViewHolder
    set(value) {
        // The getter casts without a null check, so reading before a holder is stored under this
        // key throws.
        setTag(R.integer.view_holder_key, value)
    }
