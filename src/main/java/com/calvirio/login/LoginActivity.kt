/*
 * Hosts LoginFragment in a ZimmerActivity and also implements NoTimeout. Startup sets up the
 * device id before the fragment loads. A new intent makes a visible login fragment repeat its
 * passcode and load-type checks. Activity results are passed on to whatever fragment sits in the
 * container.
 */
package com.calvirio.login

import android.content.Intent
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.network.patient.DeviceIdRepository

class LoginActivity : ZimmerActivity(), ZimmerActivity.NoTimeout {


    override fun onInitialize() {
        DeviceIdRepository.initDeviceId()
        loadFragment(LoginFragment(), false)
    }

    override val viewType = ZimmerActivity.ViewType.CURVED_HEADER

    override fun onNewIntent(intent: Intent) {
        (supportFragmentManager.findFragmentByTag(LoginFragment::class.simpleName) as? LoginFragment)?.let { fra ->
            if (fra.isVisible) {
                fra.checkUsePasscode()
                fra.checkLoadType(intent, null)
            }
        }
        super.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The fragment is looked up by container id, not by tag, so any fragment shown there gets
        // the result, not only LoginFragment.
        val fragment = supportFragmentManager.findFragmentById(R.id.mobility_frame_layout_container)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override val viewResID: Int? = R.layout.base_fragment_activity_gradient
}
