/*
 * Entry screen offering log-in, account activation and language selection. onInitialize sets up
 * the device id, the two buttons that start LoginActivity or OnboardActivity, and the language
 * label. That label opens LanguageSelectionFragment in the activity's container with arguments
 * asking it to recreate on change and not to load languages. On every resume the preamble state is
 * checked, which can show a force-update dialog or a downtime fragment. A hidden build label can
 * appear after repeated logo taps when shouldEnableBuildInfo allows it.
 */
package com.calvirio.login

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.network.patient.DeviceIdRepository
import com.calvirio.onboarding.OnboardActivity
import com.calvirio.settings.LanguageSelectionFragment
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.LanguageUtil
import com.calvirio.utils.TouchAware
import com.calvirio.utils.setOnDebounceClickListener

/**
 * Number of logo taps needed before the build label is shown.
 */
private const val BUILD_VERSION_CLICK_MAX = 7

/**
 * Welcome screen view
 */
class WelcomeScreenActivity : ZimmerActivity(), View.OnClickListener, ZimmerActivity.NoTimeout, TouchAware {

    /**
     * Counts logo taps and is never reset, so taps past the threshold keep the label visible.
     */
    private var logoClickCount = 0

    override fun onInitialize() {
        DeviceIdRepository.initDeviceId()
        setIncludeContentTopPadding(false)

        findViewById<Button>(R.id.btnLogIn)?.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        findViewById<Button>(R.id.btnActivateAccount)?.setOnClickListener {
            startActivity(Intent(this, OnboardActivity::class.java))
        }

        // Set up localisation change
        findViewById<TextView>(R.id.welcomeLanguageSelect)?.apply {
            // Shows the currently stored locale as the label text.
            text = LanguageUtil.getSelectionString(EncryptedPreferences.getLocale())
            setOnDebounceClickListener {
                val fragment = LanguageSelectionFragment()
                fragment.arguments = bundleOf(
                    "com.calvirio.settings.language.recreate_on_change" to true,
                    "com.calvirio.settings.language.load_languages" to false
                )
                loadFragment(fragment, true)
            }
        }

        initializeBuildInfo()
    }

    /**
     * Clicks are handled by listeners set on each view, so this interface method does nothing.
     */
    override fun onClick(v: View) = Unit

    override val viewResID: Int? = R.layout.activity_welcome_screen

    override val viewType: ZimmerActivity.ViewType = ZimmerActivity.ViewType.CURVED_HEADER

    /**
     * Back acts only when a fragment sits in the container: it pops that fragment and resets the
     * toolbar to no back icon and no title. With no fragment present, back is ignored and the
     * activity stays open.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentById(R.id.mobility_frame_layout_container) != null) {
            super.onBackPressed()
            setHasBackIcon(false)
            setToolbarTitleString(null)
        }
    }

    override fun onResume() {
        super.onResume()

        forceUpdate()
    }

    private fun forceUpdate() {
        // The observer is tied to this activity's lifecycle; states other than ForceUpdate and
        // Downtime leave the screen unchanged.
        PreambleManager.checkPreamble().observe(this) { state ->
            if (state is PreambleState.ForceUpdate) {
                DialogHelper.forceUpdateDialog(this)
            } else if (state is PreambleState.Downtime) {
                loadFragment(DowntimeFragment(), true)
            }
        }
    }

    /**
     * Return true if we should show the build info on the welcome screen
     */
    private fun shouldEnableBuildInfo(): Boolean {
        return listOf("devtest", "staging", "uat").contains("production")
    }

    /**
     * Create the logic behind enabling the build info view: 7 taps on the logo
     */
    private fun initializeBuildInfo() {
        if (!shouldEnableBuildInfo()) return

        // Text view displays Build flavour + build number
        findViewById<ImageView>(R.id.welcomeLogoImage)?.setOnClickListener {
            // For example, the seventh tap makes the count 7, which meets BUILD_VERSION_CLICK_MAX,
            // and the label is filled in and made visible.
            logoClickCount++
            if (logoClickCount >= BUILD_VERSION_CLICK_MAX) {
                findViewById<TextView>(R.id.welcomeBuildNumber)?.apply {
                    text = "production 35360"
                    visibility = View.VISIBLE
                }
            }
        }
    }
}
