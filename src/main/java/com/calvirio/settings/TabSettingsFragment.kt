/*
 * Builds the settings tab, which shows the patient's name, an avatar that can be taken with the
 * camera or deleted, and a list of rows that open SettingsActivity, toggle biometric login or log
 * out. onBindViewModel must run first: it creates the shared settingsIntent that every link row
 * reuses, rebuilds the list and attaches it to the RecyclerView, wires the avatar buttons and
 * loads the current avatar. Avatar upload, delete and fetch each react to Resource results by
 * calling showAddAvatar, which keeps the add and remove icons mutually exclusive, while failed
 * uploads and deletes go through handleError.
 */
package com.calvirio.settings

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.camera.CameraResult
import com.calvirio.camera.CameraResultContract
import com.calvirio.login.PatientViewModel
import com.calvirio.login.WelcomeScreenActivity
import com.calvirio.network.Resource
import com.calvirio.network.login.LoginApi
import com.calvirio.network.patient.AvatarApi
import com.calvirio.utils.AppHelper
import com.calvirio.utils.BiometricHelper
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.Global
import com.calvirio.utils.ImageHelper
import com.calvirio.utils.LanguageUtil
import com.calvirio.utils.TouchAware
import com.calvirio.utils.setOnDebounceClickListener
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import kotlinx.coroutines.flow.collect

class TabSettingsFragment : ZimmerFragment(), TouchAware {

    /**
     * Scoped to the host activity, so the same PatientViewModel instance is shared with the
     * activity's other fragments.
     */
    private val patientViewModel by activityViewModels<PatientViewModel>()
    override val viewResID = R.layout.fragment_tab_settings
    private var settingsAdapter: RecyclerView.Adapter<*>? = null
    private var settingsLayout: RecyclerView.LayoutManager? = null
    /**
     * Link rows write their screen name into the "KEY" extra of this one intent; each putExtra
     * replaces the previous value, so the last row tapped decides which screen opens.
     */
    private lateinit var settingsIntent: Intent

    /**
     * Six link rows in fixed order, with log-out last; the biometric switch is inserted later
     * relative to that last position.
     */
    private val settingsList: MutableList<SettingsAdapter.SettingItem> = mutableListOf(
        SettingsAdapter.SettingItem.LinkItem(
            R.string.settings_help_support,
            { settingsIntent.putExtra("KEY", "HELP"); startActivity(settingsIntent) },
            R.drawable.ic_settings_question_circle
        ),
        SettingsAdapter.SettingItem.LinkItem(
            R.string.settings_about,
            { settingsIntent.putExtra("KEY", "ABOUT"); startActivity(settingsIntent) },
            R.drawable.ic_about_app
        ),
        SettingsAdapter.SettingItem.LinkItem(
            R.string.settings_legal_and_privacy,
            { settingsIntent.putExtra("KEY", "POLICIES"); startActivity(settingsIntent) },
            R.drawable.ic_safety
        ),
        SettingsAdapter.SettingItem.LinkItem(
            R.string.settings_change_language,
            { settingsIntent.putExtra("KEY", "LANGUAGES"); startActivityForResult(settingsIntent, 100) },
            R.drawable.ic_globe_americas_dark
        ),
        SettingsAdapter.SettingItem.LinkItem(
            R.string.password_change_password_capitalized,
            { settingsIntent.putExtra("KEY", "CHANGE PASSWORD"); startActivity(settingsIntent) },
            R.drawable.ic_change_password
        ),
        SettingsAdapter.SettingItem.LinkItem(R.string.settings_log_out_title_case, {
            DialogHelper.customAlertDialog(
                requireActivity(),
                R.string.settings_log_out,
                R.string.settings_log_out_confirm,
                R.string.gen_yes,
                R.string.gen_no,
                {
                    // The confirm button checks connectivity only at the moment it is pressed;
                    // without a connection the logout request is never sent.
                    if (Global.isNetworkConnected(requireActivity())) logOut()
                    else DialogHelper.internetCheckDialog(requireActivity())
                }, null)
        }, R.drawable.ic_sign_out_alt)
    )

    override fun onBindViewModel(view: View) {
        // Assigned before the adapter is attached, so no row lambda can touch the lateinit field
        // before it exists.
        settingsIntent = Intent(requireActivity(), SettingsActivity::class.java)

        // Tied to viewLifecycleOwner, so the observer is dropped when the view is destroyed; a
        // null patient passes null instead of a name.
        patientViewModel.patient.observe(viewLifecycleOwner) { patient ->
            this.view?.findViewById<TextView>(R.id.txtProfileName)?.apply {
                AppHelper.goneIfEmpty(this, patient?.let { LanguageUtil.formatName(it.firstName, it.lastName) })
            }
        }

        // settingsList outlives the view, so a stale switch row is removed first; otherwise
        // rebinding would add a second biometric row.
        settingsList.removeAll { it is SettingsAdapter.SettingItem.SwitchItem }
        if (BiometricHelper.canShowBiometric()) {
            val biometricItem = SettingsAdapter.SettingItem.SwitchItem(
                R.string.login_bio_biometric_login,
                R.drawable.ic_biometric,
                EncryptedPreferences.getBiometricEnabled()
            ) { _, enabled -> EncryptedPreferences.setBiometricEnabled(enabled) }

            // The biometric toggle goes just above the log-out item
            settingsList.add(settingsList.size - 1, biometricItem)
        }


        settingsLayout = LinearLayoutManager(context)
        this.view?.findViewById<RecyclerView>(R.id.settings)?.layoutManager = settingsLayout

        settingsAdapter = SettingsAdapter(settingsList)
        this.view?.findViewById<RecyclerView>(R.id.settings)?.adapter = settingsAdapter

        this.view?.findViewById<ShapeableImageView>(R.id.addAvatarImage)?.setOnDebounceClickListener {
            // The camera is launched only from checkAndRequest's callback for the CAMERA
            // permission.
            checkAndRequest(Manifest.permission.CAMERA) { cameraRequestLauncher.launch(null) }
        }

        this.view?.findViewById<ShapeableImageView>(R.id.removeAvatarImage)?.setOnDebounceClickListener {
            DialogHelper.customAlertDialog(requireActivity(),
                R.string.settings_delete_photo,
                R.string.messages_camera_delete_confirm,
                R.string.gen_yes,
                R.string.messages_camera_cancel,
                {
                    // The image is cleared and the placeholder background restored before the
                    // delete request finishes; a failed delete does not restore the image.
                    this.view?.findViewById<ShapeableImageView>(R.id.userProfileImage)
                        ?.setImageDrawable(null)
                    this.view?.findViewById<ShapeableImageView>(R.id.userProfileImage)?.background =
                        ContextCompat.getDrawable(requireActivity(), R.drawable.avatar_background)
                    deleteAvatar()
                }, null)
        }
        // The avatar is fetched only when online; offline, the add and remove icons keep their
        // layout visibility.
        if (Global.isNetworkConnected(requireActivity())) getAvatar()
        else DialogHelper.internetCheckDialog(requireActivity())
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume, not once, so the shared toolbar is set up again each time this
        // tab comes back to the foreground.
        zimmerActivity { activity ->
            activity.includeContentTopPadding = false
            activity.toolbarTitleString = null
            activity.showToolbar(false)
            activity.hasHelpIcon = true
            activity.hasBackIcon = false
            activity.clearToolbarStartIcon()
        }
    }

    // The language screen is started with requestCode 100; a resultCode of 300
    // recreates the activity so the new language and layout direction are applied
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == CHANGED_LANGUAGE_CODE)
            activity?.recreate()
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is being
     * created, as the Activity Result API requires; results other than a photo are ignored.
     */
    private val cameraRequestLauncher =
        registerForActivityResult(CameraResultContract()) {
            when (it) {
                is CameraResult.Photo -> usePhoto(it.filePath)
                else -> {}
            }
        }

    private fun usePhoto(filePath: String) {
        val thumbFile = ImageHelper.prepareAvatarImage(filePath)
        // When prepareAvatarImage returns an empty path, nothing is shown and nothing is uploaded.
        if (thumbFile.isNotEmpty()) {
            val avatar = BitmapFactoryInstrumentation.decodeFile(thumbFile)
            view?.findViewById<ShapeableImageView>(R.id.userProfileImage)
                ?.setImageBitmap(avatar)
            view?.findViewById<ShapeableImageView>(R.id.userProfileImage)?.clipToOutline =
                true
            // The new image is already on screen before the upload starts, so a failed upload
            // leaves it visible while the error dialog appears.
            setAvatar(thumbFile)
        }
    }

    private fun logOut() {
        // Every result except Loading, whether success or error, sends the user to the welcome
        // screen; finishAffinity closes this task's activities so Back cannot return to them.
        observeWithTouch(LoginApi.logout(), this) {
            when (it) {
                is Resource.Loading -> {}
                else -> {
                    val intent = Intent(requireActivity(), WelcomeScreenActivity::class.java)
                    requireActivity().startActivity(intent)
                    requireActivity().finishAffinity()

                }
            }
        }
    }

    private fun getAvatar() {
        // Without a known avatar, only the add icon is shown and no request is made.
        if (!patientViewModel.hasAvatar) {
            view?.findViewById<ShapeableImageView>(R.id.addAvatarImage)?.visibility = View.VISIBLE
            return
        }
        // Collection runs only while the fragment is at least STARTED and pauses otherwise.
        lifecycleScope.launchWhenStarted {
            AvatarApi.getAvatar(patientViewModel.patientId).collect {
                when (it) {
                    is Resource.Success -> {
                        view?.findViewById<ShapeableImageView>(R.id.userProfileImage)
                            ?.setImageURI(Uri.parse(it.data))
                        showAddAvatar(false)
                    }
                    else -> showAddAvatar(true)
                }
            }
        }
    }

    private fun setAvatar(path: String) {
        observeWithTouch(AvatarApi.postAvatar(path), this) {
            when (it) {
                is Resource.Success -> {
                    // On success the add icon is hidden and the remove icon shown; Loading changes
                    // nothing.
                    showAddAvatar(false)
                }
                is Resource.Error -> it.handleError()
                else -> {}
            }

        }
    }

    private fun deleteAvatar() {
        observeWithTouch(AvatarApi.deleteAvatar(), this) {
            when (it) {
                is Resource.Success -> {
                    // The add icon returns only after the server confirms the delete.
                    showAddAvatar(true)
                }
                is Resource.Error -> it.handleError()
                else -> {}
            }
        }
    }

    private fun showAddAvatar(visible: Boolean) {
        view?.findViewById<ShapeableImageView>(R.id.addAvatarImage)?.visibility =
            if (visible) View.VISIBLE else View.GONE
        view?.findViewById<ShapeableImageView>(R.id.removeAvatarImage)?.visibility =
            if (visible) View.GONE else View.VISIBLE

    }

    /**
     * A 401 status shows the timeout dialog; any other error status shows the system issue dialog.
     */
    private fun Resource.Error.handleError() {
        if (error.statusCode == 401) {
            DialogHelper.timeOutDialog(requireActivity())
        } else {
            DialogHelper.systemIssueDialog(requireActivity())
        }
    }
}
