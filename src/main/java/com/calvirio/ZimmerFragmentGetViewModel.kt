/*
 * Function object that fetches the activity-scoped view model of the stored class from a base
 * activity.
 */
package com.calvirio

import androidx.lifecycle.ViewModel

internal class ZimmerFragmentGetViewModel(val modelClass: Class<ViewModel>) : (ZimmerActivity) -> ViewModel {
    override fun invoke(it: ZimmerActivity): ViewModel {
        return it.getViewModel(modelClass)
    }
}
