/*
 * Base list holder whose bind runs its own onBind hook first, then lets the delegate bind to it.
 */
package com.calvirio.surveys

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(behaviorDelegate: BehaviorDelegate) {
        onBind(behaviorDelegate)
        behaviorDelegate.onBind(this)
    }

    open fun onBind(behaviorDelegate: BehaviorDelegate) { }
}
