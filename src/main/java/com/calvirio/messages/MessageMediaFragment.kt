/*
 * Shows one message attachment in a frameless dialog. It reads a URL, content type and file key
 * from its arguments, fetches a local copy through MediaHelper's flow, and shows the result as a
 * bitmap or as a video. Both fetches run in the lifecycle scope. A 401 error leads to the timeout
 * dialog and any other error to the abort dialog.
 */
package com.calvirio.messages

import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.network.FileType
import com.calvirio.network.Resource
import com.calvirio.network.isImage
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.utils.ImageHelper
import com.calvirio.utils.TouchAware

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect

class MessageMediaFragment : DialogFragment(R.layout.fragment_message_media), TouchAware {

    /**
     * The style is set in init so that it is in place before the dialog is created.
     */
    init {
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Light_Dialog_Presentation)
    }

    /**
     * The gradient is applied to the dialog's own window, which exists only after super creates
     * the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.apply {
                Global.setStatusBarGradient(this)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments become empty strings, which the check below treats as invalid.
        val mediaUrl = arguments?.getString(MEDIA_URL) ?: ""
        val mediaType = arguments?.getString(MEDIA_TYPE) ?: ""
        val fileKey = arguments?.getString(FILE_KEY) ?: ""

        if (mediaUrl.isNotEmpty() && mediaType.isNotEmpty()) {
            // Only image types and the MP4 content type load anything; any other type leaves the
            // dialog without media and shows no error.
            if (isImage(mediaType)) {
                getMessageImage(mediaUrl, fileKey)
            } else if (mediaType == FileType.MP4.contentType) {
                getMessageVideo(mediaUrl, fileKey)
            }
        } else {
            activity?.let { DialogHelper.abortDialog(it) }
        }
    }

    /**
     * A 401 status shows the timeout dialog; any other code, such as 404 or 500, shows the abort
     * dialog, but only while an activity is attached.
     */
    private fun handleError(resource: Resource.Error) {
        when (resource.error.statusCode) {
            401 -> {
                DialogHelper.timeOutDialog(activity)
            }
            else -> {
                activity?.let { DialogHelper.abortDialog(it) }
            }
        }
    }

    private fun getMessageImage(mediaUrl: String, fileKey: String) {
        // launchWhenStarted suspends collection while the fragment is below STARTED, so results
        // are not applied to a stopped view.
        lifecycleScope.launchWhenStarted {
            // Every image is requested as PNG, whatever its actual subtype; Resource states other
            // than Success and Error are ignored.
            MediaHelper.getMediaUri(mediaUrl, FileType.PNG, fileKey).collect { resource ->
                when (resource) {
                    is Resource.Success -> {
                        readImageFile(resource.data)
                    }
                    is Resource.Error -> {
                        handleError(resource)
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun getMessageVideo(mediaUrl: String, fileKey: String) {
        lifecycleScope.launchWhenStarted {
            // The transition name comes from the file key and is set before the fetch starts.
            view?.findViewById<VideoView>(R.id.messageMediaVideo)?.transitionName = fileKey
            MediaHelper.getMediaUri(mediaUrl, FileType.MP4, fileKey).collect { resource ->
                when (resource) {
                    is Resource.Success -> {
                        readFile(resource.data)
                    }
                    is Resource.Error -> {
                        handleError(resource)
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * The view becomes visible before decoding, so it stays empty until the bitmap arrives, or for
     * good if the result is null.
     */
    private suspend fun readImageFile(filename: String) {
        view?.findViewById<ImageView>(R.id.messageMediaImage)?.visibility = View.VISIBLE
        // Decoding and rotating the bitmap runs off the main thread
        val result: Bitmap? = withContext(Dispatchers.Default) {
            ImageHelper.rotate(filename)
        }
        result?.let {
            view?.findViewById<ImageView>(R.id.messageMediaImage)?.setImageBitmap(it)
        }
    }

    private fun readFile(filename: String?) {
        view?.findViewById<VideoView>(R.id.messageMediaVideo)?.visibility = View.VISIBLE

        try {
            val uri = Uri.parse(filename)
            view?.findViewById<VideoView>(R.id.messageMediaVideo)?.setVideoURI(uri) // display/access the video from URI

            // requireActivity throws if the fragment is detached, and the catch below turns that
            // into the abort dialog.
            val mediaController = MediaController(requireActivity())
            view?.findViewById<VideoView>(R.id.messageMediaVideo)?.setMediaController(mediaController)
            mediaController.setAnchorView(view?.findViewById<View>(R.id.messageMediaVideo))
            view?.findViewById<VideoView>(R.id.messageMediaVideo)?.start()  // start() video
        } catch (exception: Exception) {
            activity?.let { DialogHelper.abortDialog(it) }
        }
    }

    /**
     * Forwarded only when the host is a ZimmerActivity; otherwise the call does nothing.
     */
    override fun enableTouch(enable: Boolean) {
        (activity as? ZimmerActivity)?.enableTouch(enable)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }
}
