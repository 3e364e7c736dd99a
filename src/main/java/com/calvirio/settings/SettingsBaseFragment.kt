/*
 * Abstract ZimmerFragment that is also a click listener; settingsCallbacks must be set before it
 * is read.
 */
package com.calvirio.settings

import android.view.View

import com.calvirio.ZimmerFragment

abstract class SettingsBaseFragment: ZimmerFragment(), View.OnClickListener {

    lateinit var settingsCallbacks: SettingsCallbacks
}
