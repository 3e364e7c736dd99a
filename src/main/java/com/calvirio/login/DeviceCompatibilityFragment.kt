/*
 * Shows a screen telling the user the device is unsupported, with a button to continue anyway and
 * a link to a supported-devices page. The companion reads the real screen size and decides whether
 * the device is compatible, and DeviceCompatibilityViewModel uses that decision. The button writes
 * SkipFragment into the activity-scoped view model's fragmentState, so observers of that LiveData
 * can move past this screen.
 */
package com.calvirio.login

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.ZimmerFragment
import com.calvirio.network.Resource

private const val SUPPORTED_DEVICES_URL = "https://support.vendor.example/patients/device-support/"

class DeviceCompatibilityFragment : ZimmerFragment() {
    companion object {
        /**
         * If activity.display is null on API 30+, the metrics keep their zero defaults, so
         * isDeviceCompatible returns false.
         */
        fun getDisplayMetrics(activity: ZimmerActivity): DisplayMetrics = DisplayMetrics().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display?.getRealMetrics(this)
            } else {
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getRealMetrics(this)
            }
        }

        /**
         * Requires API 26 and at least 720 by 1280 real pixels, compared as given: 1080x1920
         * passes, 720x1200 fails on height, and a landscape reading of 1280x720 also fails on
         * height.
         */
        fun isDeviceCompatible(displayMetrics: DisplayMetrics): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                displayMetrics.widthPixels >= 720 &&
                displayMetrics.heightPixels >= 1280
    }

    override val viewResID: Int = R.layout.fragment_device_compatibility

    override fun onBindViewModel(view: View) {
        enableTouch(true)
        zimmerActivity { activity ->
            activity.showToolbar(false)
            // Scoped to the activity, so this is the same instance that other code in the activity
            // obtains and observes.
            val viewModel = ViewModelProvider(activity).get(DeviceCompatibilityViewModel::class.java)
            activity.findViewById<Button>(R.id.deviceCompatibilityButton)?.setOnClickListener {
                viewModel.fragmentState.value = Resource.Success(DeviceCompatibilityFragmentState.SkipFragment)
            }
        }
        hideVKB()
        this.view?.findViewById<TextView>(R.id.deviceCompatibilityLink)?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORTED_DEVICES_URL)))
        }
    }
}
