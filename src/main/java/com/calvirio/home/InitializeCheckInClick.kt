/*
 * Click handler that calls initializeCheckIn(true) on the fragment's checkInViewModel.
 */
package com.calvirio.home

import android.view.View

internal class InitializeCheckInClick(
    private val fragment: TabHomeFragment,
) : (View) -> Unit {
    override fun invoke(view: View) {
        fragment.checkInViewModel.initializeCheckIn(true)
    }
}
