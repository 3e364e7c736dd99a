/*
 * A variant of the policy page whose first button opens a support link taken from the country
 * configuration, instead of using link1.
 */
package com.calvirio.settings

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.fragment.app.activityViewModels
import com.calvirio.R
import com.calvirio.login.CountryConfigurationViewModel
import com.calvirio.network.Resource
import com.calvirio.network.asSuccess
import com.calvirio.utils.TouchAware
import com.calvirio.utils.setOnDebounceClickListener

class SupportPolicyFragment : SettingsPolicyFragment(), TouchAware {

    private val viewModel : CountryConfigurationViewModel by activityViewModels()

    override fun setupButton1() {
        // The button is shown with title1 whatever link1 holds, and each click starts observing
        // the shared countryConfig.
        view?.findViewById<Button>(R.id.settingsPolicyButton)?.let { button ->
            button.visibility = View.VISIBLE
            button.text = policyType.title1
            button.setOnDebounceClickListener {
                viewModel.countryConfig.observeWithTouch(this){resource ->
                    // Loading is no answer yet: the link is opened once, from the settled result.
                    if (resource is Resource.Loading) return@observeWithTouch
                    // If there is no success value, or the map has no SupportLink key, the bundled
                    // support URL string is used.
                    val link : String = resource.asSuccess()?.get("SupportLink") ?: getString(R.string.settings_support_url_android)
                    // Dropping this fragment's observers before opening the link stops later
                    // emissions from opening it again.
                    viewModel.countryConfig.removeObservers(this@SupportPolicyFragment)
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }

            }
        }
    }



}
