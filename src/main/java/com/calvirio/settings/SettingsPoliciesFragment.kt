/*
 * Shows a three-row list of link settings and sets the toolbar title. The rows are built when the
 * fragment is constructed, and each row's click sends its destination key to the host
 * SettingsActivity through onNavEvent. onBindViewModel wires the RecyclerView with a vertical
 * LinearLayoutManager and a SettingsAdapter over that list.
 */
package com.calvirio.settings

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvirio.R
import com.calvirio.ZimmerActivity

class SettingsPoliciesFragment : SettingsBaseFragment() {
    override val viewResID = R.layout.fragment_settings_policies
    override fun onClick(v: View) {
    }

    private lateinit var settings: RecyclerView
    private lateinit var settingsAdapter: RecyclerView.Adapter<*>
    private lateinit var settingsLayout: RecyclerView.LayoutManager

    /**
     * requireActivity runs only inside the click lambdas, so building this list does not need an
     * attached activity; at click time the host must be a SettingsActivity or the cast throws.
     */
    private val settingsList = listOf(
        SettingsAdapter.SettingItem.LinkItem(
            R.string.routine_safety,
            {
                (requireActivity() as SettingsActivity).onNavEvent("SAFETY")
            }
        ),
        SettingsAdapter.SettingItem.LinkItem(
            R.string.activate_privacy_policy,
            {
                (requireActivity() as SettingsActivity).onNavEvent("PRIVACY")
            }
        ),
        SettingsAdapter.SettingItem.LinkItem(
            R.string.settings_eula,
            {
                (requireActivity() as SettingsActivity).onNavEvent("EULA")
            }
        )
    )

    override fun onBindViewModel(view: View) {
        settings = view.findViewById(R.id.settings)

        // Create layoutManager for list
        settingsLayout = LinearLayoutManager(context)
        settings.layoutManager = settingsLayout

        // Create adapter for list
        settingsAdapter = SettingsAdapter(settingsList)
        settings.adapter = settingsAdapter

        // zimmerActivity may be null. In that case the toolbar title is left unchanged.
        val zimmerActivity: ZimmerActivity? = zimmerActivity
        zimmerActivity?.setToolbarTitleString(R.string.settings_legal_and_privacy)
    }
}
