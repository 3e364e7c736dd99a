/*
 * Lets the user take an avatar photo during activation and uploads it when the activation screen's
 * Next is pressed. The camera button first asks for the camera permission and only then launches
 * the camera contract. A returned photo is prepared by ImageHelper, kept in avatarPath and shown
 * in the preview. Pressing Next checks connectivity before posting the stored path. Success moves
 * to the next step, and an error shows a timeout or system-issue dialog.
 */
package com.calvirio.registration

import android.Manifest
import android.view.View
import android.widget.Button
import com.google.android.material.imageview.ShapeableImageView
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.camera.CameraResult
import com.calvirio.camera.CameraResultContract
import com.calvirio.login.ActivationActivity
import com.calvirio.network.Resource
import com.calvirio.network.patient.AvatarApi
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.utils.ImageHelper
import com.calvirio.utils.PermissionsHelper
import com.calvirio.utils.TouchAware
import com.calvirio.utils.setOnDebounceClickListener
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation

/**
 * Allow user to take an avatar photo
 */
class CreateAvatarActivationFragment : ZimmerFragment(), TouchAware {

    override val viewResID: Int = R.layout.fragment_activation_create_avatar
    /**
     * Holds the prepared photo's path, which setAvatar uploads. It keeps its initial value until
     * usePhoto accepts a photo.
     */
    private var avatarPath = ""

    /**
     * Registered when the fragment is constructed, because activity result launchers must be
     * registered before the fragment starts. Any camera outcome other than a photo is ignored.
     */
    private val cameraRequestLauncher =
        registerForActivityResult(CameraResultContract()) { output ->
            when (output) {
                is CameraResult.Photo -> usePhoto(output.filePath)
                else -> Unit
            }
        }

    override fun onBindViewModel(view: View) {
        enableTouch(true)

        (activity as? ActivationActivity)?.setOnNextPressedListener {
            // Nothing happens if the fragment has no activity. Without a network connection only
            // the internet dialog is shown and no upload starts.
            activity?.let {
                if (!Global.isNetworkConnected(it)) {
                    DialogHelper.internetCheckDialog(activity)
                } else {
                    setAvatar(avatarPath)
                }
            }
        }

        this.view?.findViewById<Button>(R.id.activationCreateAvatarTakePhotoButton)?.apply {
            setOnDebounceClickListener {
                checkAndRequest(
                    Manifest.permission.CAMERA, PermissionsHelper.PermissionGranted {
                        // The camera launches only from the permission-granted callback, and no
                        // input is passed to the contract.
                        cameraRequestLauncher.launch(null)
                    }
                )
            }
        }
    }

    private fun usePhoto(filePath: String) {
        val path = ImageHelper.prepareAvatarImage(filePath)
        // An empty result from prepareAvatarImage leaves the previous photo, path and button text
        // unchanged.
        if (path.isNotEmpty()) {
            avatarPath = path
            val bitmap = BitmapFactoryInstrumentation.decodeFile(avatarPath)
            view?.findViewById<ShapeableImageView>(R.id.activationCreateAvatarImage)
                ?.setImageBitmap(bitmap)
            view?.findViewById<ShapeableImageView>(R.id.activationCreateAvatarImage)
                ?.clipToOutline = true
            view?.findViewById<Button>(R.id.activationCreateAvatarTakePhotoButton)
                ?.setText(R.string.avatar_photo_retake)
        }
    }

    private fun setAvatar(path: String) {
        observeWithTouch(
            AvatarApi.postAvatar(path),
            this@CreateAvatarActivationFragment
        ) {
            // This lambda does not toggle touch itself, and Loading is ignored. A 401 gets the
            // timeout dialog, while any other error code gets the system-issue dialog.
            when (it) {
                is Resource.Loading -> {
                }
                is Resource.Success -> {
                    (activity as? ActivationActivity)?.goToNextActivationStep()
                }
                is Resource.Error -> {
                    when (it.error.statusCode) {
                        401 -> {
                            DialogHelper.timeOutDialog(activity)
                        }
                        else -> {
                            DialogHelper.systemIssueDialog(activity)
                        }
                    }
                }
            }
        }
    }
}
