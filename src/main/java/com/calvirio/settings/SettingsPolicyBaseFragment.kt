/*
 * Abstract PolicyFragment that is also a click listener; settingsCallbacks must be set before it
 * is read.
 */
package com.calvirio.settings

import android.view.View

import com.calvirio.policy.PolicyFragment

abstract class SettingsPolicyBaseFragment: PolicyFragment(), View.OnClickListener {

    lateinit var settingsCallbacks: SettingsCallbacks
}
