/*
 * Hosts the settings screens, each shown as a fragment chosen by a destination string. On start it
 * reads that string from the intent extras, defaulting to ABOUT, and onNavEvent turns it into a
 * fragment plus a back-stack flag before loading it. Each attached SettingsBaseFragment gets this
 * activity as its SettingsCallbacks, so it can request back navigation, a new destination, or
 * touch blocking while progress shows.
 */
package com.calvirio.settings

import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.network.security.UserPolicyType

class SettingsActivity : ZimmerActivity(),
        SettingsCallbacks {

    override val viewType: ViewType = ViewType.CURVED_HEADER
    override val viewResID = R.layout.base_fragment_activity

    /**
     *
     * onInitialize
     * Navigates to the destination passed in the intent extras
     *
     * @param None
     * @return void
     */
    override fun onInitialize() {
        // Take the nav extra, defaulting to ABOUT
        onNavEvent(this.intent?.extras?.getString(INTENT_KEY) ?: ABOUT)
    }

    /**
     *
     * onAttachFragment
     * Shows the toolbar with a back icon and hands the
     * settings callbacks to settings fragments
     *
     * @param fragment The fragment that we're attaching
     * @return void
     */
    override fun onAttachFragment(fragment: Fragment) {
        // Runs for every attached fragment, so the toolbar and back icon show whatever the
        // fragment type.
        super.onAttachFragment(fragment)
        showToolbar(true)
        setHasBackIcon(true)
        // Only SettingsBaseFragment subclasses get the callbacks; other fragments get none.
        if (fragment is SettingsBaseFragment) {
            fragment.settingsCallbacks = this
        }
    }


    /**
     * Disables touch while the progress indicator is shown
     * and enables it again once it is dismissed
     * @param show Whether the progress indicator is shown
     * @return void
     */
    override fun onToggleProgressIndicator(show: Boolean) {
        // Inverted on purpose: show = true disables touch, and show = false enables it again.
        enableTouch(!show)
    }


    /**
     *
     * onBackPress
     * Lets the settings fragments trigger the activity's back navigation
     * @param None
     * @return void
     */
    override fun onBackPress() {
        // Fragments call this through SettingsCallbacks and get the same back handling as the
        // system back key.
        onBackPressed()
    }


    /**
     *
     * onNavEvent
     * Loads the fragment matching the given destination
     *
     * @see Fragment
     * @param destination The destination triggering the event
     * @return void
     */
    override fun onNavEvent(destination: String) {
        // Unknown destinations hit the else branch, and "?: return" then exits without loading
        // anything. For example, "HELP" gives (SupportPolicyFragment, false).
        val (fragment, addToBackStack) = when (destination) {
            // Only EULA, SAFETY and PRIVACY pass true for addToBackStack.
            CHANGE_PASSWORD -> Pair(SettingsChangePasswordFragment(), false)
            EULA -> {
                Pair(SettingsPolicyFragment().apply {
                    // All five policy destinations pass their PolicyType under this same literal
                    // key, so renaming it means editing every branch.
                    arguments = bundleOf(
                            "com.calvirio.settings.policy_type" to SettingsPolicyFragment.PolicyType(
                                    mainString = R.string.activate_eula,
                                    policyType = UserPolicyType.POLICY_EULA
                            )
                    )
                }, true)
            }
            POLICIES -> Pair(SettingsPoliciesFragment(), false)
            SAFETY -> {
                Pair(SettingsPolicyFragment().apply {
                    arguments = bundleOf(
                            "com.calvirio.settings.policy_type" to SettingsPolicyFragment.PolicyType(
                                    mainString = R.string.routine_safety,
                                    policyType = UserPolicyType.POLICY_SAFETY
                            )
                    )
                }, true)
            }
            PRIVACY -> {
                Pair(SettingsPolicyFragment().apply {
                    arguments = bundleOf(
                            "com.calvirio.settings.policy_type" to SettingsPolicyFragment.PolicyType(
                                    mainString = R.string.activate_privacy_policy,
                                    policyType = UserPolicyType.POLICY_PRIVACY
                            )
                    )
                }, true)
            }
            // recreate_on_change = false makes the screen set CHANGED_LANGUAGE_CODE as the result
            // instead of recreating. load_languages = true makes it fetch the list from
            // LanguageApi and save the choice through the API before exiting.
            LANGUAGES -> {
                Pair(LanguageSelectionFragment().apply {
                    arguments = bundleOf(
                            LANGUAGE_SELECTION_RECREATE_ON_CHANGE to false,
                            LANGUAGE_SELECTION_LOAD_LANGUAGES to true
                    )
                }, false)
            }
            ABOUT -> {
                // ABOUT is the only destination that adds a third text, two view intents that open
                // web pages, and an icon.
                Pair(SettingsPolicyFragment().apply {
                    arguments = bundleOf(
                            "com.calvirio.settings.policy_type" to SettingsPolicyFragment.PolicyType(
                                    mainString = R.string.settings_about,
                                    policyType = UserPolicyType.POLICY_ABOUT,
                                    secondPolicyText = this@SettingsActivity.getString(R.string.gen_string_ce_mark_labeling),
                                    secondPolicyIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://support.app-vendor.example/labeling")),
                                    thirdPolicyText = this@SettingsActivity.getString(R.string.gen_string_ce_mark_ifu),
                                    thirdPolicyIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://labeling.device-maker.example")),
                                    icon = R.drawable.ic_celogo
                            )
                    )
                }, false)
            }
            HELP -> {
                // HELP uses SupportPolicyFragment but reuses SettingsPolicyFragment.PolicyType and
                // the same key, with a second text and no intent.
                Pair(SupportPolicyFragment().apply {
                    arguments = bundleOf(
                            "com.calvirio.settings.policy_type" to SettingsPolicyFragment.PolicyType(
                                    mainString = R.string.settings_help_support,
                                    policyType = UserPolicyType.POLICY_SUPPORT,
                                    secondPolicyText = this@SettingsActivity.getString(R.string.settings_help_site)
                            )
                    )
                }, false)
            }
            else -> null
        } ?: return

        // Load
        this.loadFragment(fragment, addToBackStack);
    }

    /**
     * Callers put one of these values into the intent extras under INTENT_KEY to choose the first
     * screen.
     */
    companion object {
        const val INTENT_KEY = "KEY"
        /**
         * The value contains a space, so callers should pass the constant rather than a typed
         * string.
         */
        const val CHANGE_PASSWORD = "CHANGE PASSWORD"
        const val POLICIES = "POLICIES"
        const val EULA = "EULA"
        const val SAFETY = "SAFETY"
        const val PRIVACY = "PRIVACY"
        const val LANGUAGES = "LANGUAGES"
        const val ABOUT = "ABOUT"
        const val HELP = "HELP"
    }
}
