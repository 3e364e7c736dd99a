/*
 * The two outcomes that decide whether the compatibility screen is shown or skipped.
 */
package com.calvirio.login

sealed class DeviceCompatibilityFragmentState {
    object ShowFragment : DeviceCompatibilityFragmentState()
    object SkipFragment : DeviceCompatibilityFragmentState()
}
