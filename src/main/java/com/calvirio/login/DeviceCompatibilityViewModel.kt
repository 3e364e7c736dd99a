/*
 * Decides whether the device compatibility screen should appear and publishes that decision
 * through one shared LiveData. The fragment's continue button can later overwrite that value with
 * SkipFragment.
 */
package com.calvirio.login

import android.util.DisplayMetrics

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError

class DeviceCompatibilityViewModel : ViewModel() {
    val fragmentState = MutableLiveData<Resource<DeviceCompatibilityFragmentState>>()

    /**
     * The value is set synchronously, so this must run on the main thread; each call overwrites
     * the earlier state and returns the same LiveData.
     */
    fun getFragmentState(displayMetrics: DisplayMetrics): LiveData<Resource<DeviceCompatibilityFragmentState>> = fragmentState.also { state ->
        state.value = if (DeviceCompatibilityFragment.isDeviceCompatible(displayMetrics)) {
            Resource.Success(DeviceCompatibilityFragmentState.SkipFragment)
        } else {
            // An unsupported device is reported as an Error that carries ShowFragment as the
            // screen to display.
            Resource.Error(ZimmerError(screen = DeviceCompatibilityFragmentState.ShowFragment))
        }
    }
}
