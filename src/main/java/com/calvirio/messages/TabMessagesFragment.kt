/*
 * Runs the messages tab: a paged message thread, a composer that sends text, a photo or a video,
 * and a messaging-policy disclaimer that replaces the thread until it is dismissed.
 * onBindViewModel wires the views and builds the adapter. onResume checks connectivity, decides
 * whether the disclaimer is needed and refreshes the thread. Sending is driven by messageType.
 * Text is posted directly, while a photo or video is first uploaded as an asset and the returned
 * object id is then posted as the message's dataId. The thread is refreshed after a successful
 * post. Errors with status 401 show a timeout dialog, and most other errors show a system-issue
 * dialog.
 */
package com.calvirio.messages

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.ThumbnailUtils
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.camera.CameraResult
import com.calvirio.camera.CameraResultContract
import com.calvirio.camera.PreviewImageActivity
import com.calvirio.login.PatientViewModel
import com.calvirio.login.UserPolicyManager
import com.calvirio.network.FileType
import com.calvirio.network.Resource
import com.calvirio.network.clinician.CareTeam
import com.calvirio.network.clinician.CareTeamApi
import com.calvirio.network.message.AssetResponse
import com.calvirio.network.message.MessageApi
import com.calvirio.network.security.UserPolicyApi
import com.calvirio.network.security.UserPolicyType
import com.calvirio.routines.FullScreenVideoActivity
import com.calvirio.utils.AppHelper
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.utils.HelpButtonPressedListener
import com.calvirio.utils.ImageHelper
import com.calvirio.utils.PermissionsHelper
import com.calvirio.utils.TouchAware
import com.calvirio.utils.getTextOrEmpty
import com.calvirio.utils.getValue
import com.calvirio.utils.setOnDebounceClickListener
import com.calvirio.widgets.CustomEditText

import java.io.File

/**
 * Thumbnail size in pixels. The photo preview uses both; the message list uses only the height,
 * as the crop height for image thumbnails.
 */
const val THUMBNAIL_WIDTH = 320
const val THUMBNAIL_HEIGHT = 320

class TabMessagesFragment : ZimmerFragment(), TouchAware, HelpButtonPressedListener {

    override val viewResID = R.layout.fragment_tab_messages
    private val messageViewModel: MessageViewModel by activityViewModels()
    private val patientViewModel: PatientViewModel by activityViewModels()
    private var messagesAdapter: MessagesAdapter? = null

    /**
     * Lets getSignedOffDisclaimer skip the policy query on later resumes. It is set only from the
     * activity check in getSignedOffDisclaimer; signing off through the disclaimer button does not
     * set it.
     */
    private var policyAccepted: Boolean = false

    /**
     * Every assignment re-evaluates the send button, so its icon follows whether a photo or video
     * is attached.
     */
    private var messageType: MessageType = MessageType.Text
      set(value) {
          field = value
          canSendMessage()
      }

    /**
     * Read through the getValue delegate imported from utils with this key. When false, the
     * composer bar is hidden and the disabled notice is shown once the list reports inserts.
     */
    private val messageFeature: Boolean by "Messaging"

    /**
     * Photo and Video carry the local capture path until the message is sent or the attachment is
     * deleted.
     */
    sealed class MessageType {
        class Photo(val filePath: String) : MessageType()
        class Video(val filePath: String) : MessageType()
        object Text : MessageType()
    }

    /**
     * Updates the send icon and returns whether a send is allowed. Sending is blocked only when
     * the entry is null, empty or whitespace and no media is attached. For example, "  " with Text
     * returns false, and "" with a Photo attached returns true.
     */
    private fun canSendMessage(): Boolean {
        val msgText: CharSequence? = view?.findViewById<CustomEditText>(R.id.msgEntryET)?.text
        val noText: Boolean = msgText.isNullOrBlank()
        view?.findViewById<ImageView>(R.id.imgSend)
            ?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        if (noText && (messageType is MessageType.Text)) {
            view?.findViewById<ImageView>(R.id.imgSend)
                ?.setImageResource(R.drawable.disable_sendbutton)
            return false
        } else {
            view?.findViewById<ImageView>(R.id.imgSend)
                ?.setImageResource(R.drawable.ic_icon_send_message)
            return true
        }
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment reaches CREATED. Results other than a video or a photo are ignored.
     */
    private val cameraRequestLauncher =
        registerForActivityResult(CameraResultContract(true)) {
            when (it) {
                is CameraResult.Video -> useVideo(it.filePath)
                is CameraResult.Photo -> usePhoto(it.filePath)
                else -> Unit
            }
        }

    /**
     * The canSendMessage gate runs first, so a blocked tap changes no UI. Touch is disabled before
     * any request starts. For media, the message text is read again later by
     * followContentWithMessage after the upload.
     */
    private fun sendMessage() {
        if (!canSendMessage()) return
        zimmerActivity?.showBottomNav(true)
        hideVKB()
        enableTouch(false)
        view?.findViewById<ImageView>(R.id.imgPreviewVideoIV)?.visibility = View.GONE
        val msgText = view?.findViewById<TextView>(R.id.msgEntryET).getTextOrEmpty()

        when (val type = messageType) {
            is MessageType.Photo -> {
                view?.findViewById<RelativeLayout>(R.id.rlMsgPhotoDone)?.visibility = View.GONE
                postMessageWithAnImage(type.filePath)
            }
            is MessageType.Video -> {
                view?.findViewById<RelativeLayout>(R.id.rlMsgPhotoDone)?.visibility = View.GONE
                postVideoInThread(type.filePath)
            }
            is MessageType.Text -> {
                // An empty dataId is replaced with "0" by postMessage.
                postMessage(msgText, "")
            }
            else -> Unit
        }
    }

    /**
     * The key listener returns false, so keys keep their default handling. Back on the keyboard
     * restores the bottom nav. The touch listener returns false, so the tap still focuses the
     * field while the nav is hidden. The editor action is consumed, so the IME action only hides
     * the nav.
     */
    private fun setListenerToMsgEntry() {
        view?.findViewById<CustomEditText>(R.id.msgEntryET)?.setOnKeyListener { _, _, _ -> false }
        view?.findViewById<CustomEditText>(R.id.msgEntryET)
            ?.setKeyImeChangeListener { keyCode, event ->
                when {
                    keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP -> {
                        zimmerActivity?.showBottomNav(true)
                    }
                }
            }
        view?.findViewById<CustomEditText>(R.id.msgEntryET)
            ?.setOnTouchListener { _: View, motionEvent: MotionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    zimmerActivity?.showBottomNav(false)
                }
                false
            }
        view?.findViewById<CustomEditText>(R.id.msgEntryET)
            ?.setOnEditorActionListener { _, _, _ ->
                zimmerActivity?.showBottomNav(false)
                return@setOnEditorActionListener true
            }
    }

    private fun postMessage(message: String, dataId: String) {
        hideVKB()

        // On success the entry is cleared before canSendMessage runs, so the send button turns to
        // its disabled icon when messageType is Text, and then the thread reloads.
        observeWithTouch(MessageApi.postMessage(message, dataId.ifEmpty { "0" }), this) { resource ->
            when (resource) {
                is Resource.Success -> {
                    view?.findViewById<CustomEditText>(R.id.msgEntryET)
                        ?.text
                        ?.clear()
                    canSendMessage()
                    refreshMessageThread()
                }
                is Resource.Error -> {
                    when (resource.error.statusCode) {
                        401 ->
                            DialogHelper.timeOutDialog(activity)
                        else ->
                            DialogHelper.systemIssueDialog(activity)
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Loads the messaging policy text into the disclaimer view. getSignedOffDisclaimer calls it
     * only when the sign-off check returns false.
     */
    private fun getMessageDisclaimer() {
        observeWithTouch(
            UserPolicyManager.userPolicy(
                UserPolicyType.POLICY_MESSAGING
            ),
            this
        ) { resource ->

            when (resource) {
                Resource.Loading -> Unit
                is Resource.Success -> {
                    view?.findViewById<TextView>(R.id.txtMessageDisclaimer)
                        ?.text = AppHelper.fromEscapedHtml(resource.data.description)
                }
                is Resource.Error -> {
                    when (resource.error.statusCode) {
                        401 ->
                            DialogHelper.timeOutDialog(requireActivity())
                        else ->
                            DialogHelper.systemIssueDialog(requireActivity())
                    }
                }
            }
        }
    }

    /**
     * The adapter is built and the list observed only when patientId is known; otherwise the
     * RecyclerView gets no adapter. Each insert updates the empty and disabled states. With
     * messageFeature false, the disabled notice shows and the composer hides. With messageFeature
     * true and a zero-count insert, tabMessageNoneEnabled shows. An insert at position 0 scrolls
     * the list back to position 0.
     */
    private fun initializeMessageThread() {
        with(messageViewModel) {
            initialize()
            patientViewModel.patientId?.let {
                messagesAdapter = MessagesAdapter(it, lifecycleScope).apply {
                    registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                            val hasMessage = itemCount != 0
                            if (positionStart == 0) {
                                view?.findViewById<RecyclerView>(R.id.rvMessages)?.scrollToPosition(0)
                            }
                            view?.findViewById<RecyclerView>(R.id.rvMessages)?.visibility =
                                if (hasMessage) View.VISIBLE else View.GONE
                            view?.findViewById<TextView>(R.id.tabMessageNone)?.visibility =
                                if (hasMessage) View.GONE else View.VISIBLE
                            view?.findViewById<TextView>(R.id.tabMessageNoneEnabled)?.visibility =
                                if (hasMessage || !messageFeature) View.GONE else View.VISIBLE
                            view?.findViewById<TextView>(R.id.tabMessageDisabled)?.visibility =
                                if (messageFeature) View.GONE else View.VISIBLE
                            view?.findViewById<LinearLayout>(R.id.llBottomMessage)?.visibility =
                                if (messageFeature) View.VISIBLE else View.GONE
                        }
                    })
                }
                view?.findViewById<RecyclerView>(R.id.rvMessages)?.adapter = messagesAdapter
                // Observed with the fragment itself as lifecycle owner, so page lists are
                // submitted only while the fragment is at least STARTED.
                messageList?.observe(this@TabMessagesFragment) {
                    messagesAdapter?.submitList(it)
                }
            }
        }
    }

    private fun refreshMessageThread() {
        messageViewModel.refresh()
    }

    /**
     * This observer takes the object id of the uploaded asset and posts a message
     * that references it. Once that message is posted, the message thread is refreshed.
     */
    private fun followContentWithMessage(): Observer<Resource<AssetResponse>> {
        return Observer { resource ->
            when (resource) {
                Resource.Loading -> {
                    /* no-op */
                }
                is Resource.Success -> {
                    // Reset before posting so the attachment cannot be sent a second time; the
                    // setter also refreshes the send button.
                    messageType = MessageType.Text
                    postMessage(
                        view?.findViewById<TextView>(R.id.msgEntryET).getTextOrEmpty(),
                        resource.data.objectId.toString()
                    )
                }
                is Resource.Error -> {
                    when (resource.error.statusCode) {
                        401 ->
                            DialogHelper.timeOutDialog(activity)
                        else ->
                            DialogHelper.systemIssueDialog(activity)
                    }
                }
            }
        }
    }

    private fun postMessageWithAnImage(imageFilePath: String) {
        // Prepare the image file for upload.
        val compressedFile = ImageHelper.prepareMessageImage(imageFilePath)
        // If the image could not be prepared, don't try to post it.
        if (compressedFile.isNotEmpty()) {
            observeWithTouch(
                MessageApi.postAsset(compressedFile, FileType.JPEG),
                this,
                followContentWithMessage()
            )
        } else {
            // Touch was disabled by sendMessage, so it is restored here because no upload is
            // started.
            enableTouch(true)
        }
    }

    /**
     * The video is uploaded from its capture path as is. If the file no longer exists, touch is
     * restored and nothing is sent; messageType keeps the Video.
     */
    private fun postVideoInThread(videoFilePath: String) {
        val isValidFile = File(videoFilePath).exists()
        if (isValidFile) {
            observeWithTouch(
                MessageApi.postAsset(videoFilePath, FileType.MP4),
                this,
                followContentWithMessage()
            )
        } else {
            enableTouch(true)
        }
    }

    /**
     * Records the messaging-policy sign-off. Only errors are handled, and success leaves
     * policyAccepted unchanged.
     */
    private fun signOff() {
        observeWithTouch(UserPolicyApi.postUserPolicySignOff(UserPolicyType.POLICY_MESSAGING), this) {
            when (it) {
                is Resource.Error -> {
                    when (it.error.statusCode) {
                        401 ->
                            DialogHelper.timeOutDialog(activity)
                        else ->
                            DialogHelper.systemIssueDialog(activity)
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * If acceptance was already seen in this fragment instance, the disclaimer is hidden with no
     * request. Otherwise the activity for POLICY_MESSAGING_OLD is queried. True hides the
     * disclaimer and remembers it. False shows the disclaimer and loads its text. A 401 shows the
     * timeout dialog, and any other error shows the disclaimer.
     */
    private fun getSignedOffDisclaimer() {
        if (policyAccepted) {
            setDisclaimerVisible(false)
        } else {
            UserPolicyApi.getUserPolicyActivity(UserPolicyType.POLICY_MESSAGING_OLD).observe(this) {
                when (it) {
                    is Resource.Loading -> {
                        /* do nothing */
                    }
                    is Resource.Error -> {
                        when (it.error.statusCode) {
                            401 ->
                                DialogHelper.timeOutDialog(requireActivity())
                            else -> setDisclaimerVisible(true)
                        }
                    }
                    is Resource.Success -> {
                        if (it.data) {
                            setDisclaimerVisible(false)
                            policyAccepted = true
                        } else {
                            setDisclaimerVisible(true)
                            policyAccepted = false
                            getMessageDisclaimer()
                        }
                    }
                }
            }
        }
    }

    override fun onBindViewModel(view: View) {

        // Deleting the attachment returns to text mode; the captured file is left in place.
        this.view?.findViewById<ImageView>(R.id.imgMsgPhotoDelete)?.setOnClickListener {
            messageType = MessageType.Text
            this.view?.findViewById<RelativeLayout>(R.id.rlMsgPhotoDone)?.visibility = View.GONE
        }

        // The camera opens only after the camera permission is granted.
        this.view?.findViewById<ImageView>(R.id.imgMessage)?.setOnDebounceClickListener {

            zimmerActivity?.showBottomNav(true)

            // Check to see if the camera permission is granted.
            checkAndRequest(Manifest.permission.CAMERA, object : PermissionsHelper.PermissionGranted {
                override fun permissionGranted() {

                    cameraRequestLauncher.launch(null)
                }
            })
        }

        this.view?.findViewById<ImageView>(R.id.imgSend)?.setOnDebounceClickListener {
            sendMessage()
        }

        // The disclaimer is hidden either way, but the sign-off is sent only when the checkbox is
        // ticked. Without a sign-off, policyAccepted stays false, so the next onResume queries
        // again.
        this.view?.findViewById<Button>(R.id.btnMessageDisclaimer)?.setOnDebounceClickListener {
            if (this.view?.findViewById<CheckBox>(R.id.checkboxMessage)?.isChecked == true) {
                signOff()
            }
            setDisclaimerVisible(false)
        }

        // The whole row toggles the checkbox; "!= true" also turns a missing view's null into
        // checked.
        this.view?.findViewById<RelativeLayout>(R.id.rlCheckMessage)?.setOnClickListener {
            this.view?.findViewById<CheckBox>(R.id.checkboxMessage)?.isChecked =
                this.view?.findViewById<CheckBox>(R.id.checkboxMessage)?.isChecked != true
        }

        setListenerToMsgEntry()

        this.view?.findViewById<CustomEditText>(R.id.msgEntryET)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // no op
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // no op
                }

                // Re-evaluates the send button on every edit.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    canSendMessage()
                }
            })
        // Runs after the listeners are wired, so inserts arriving later update views that are
        // already set up.
        initializeMessageThread()
    }

    /**
     * Only an existing file is attached; for a missing file nothing changes. The file path is
     * stored in the play icon's tag and read back on tap to open the full-screen player.
     */
    private fun useVideo(filePath: String) {
        val file = File(filePath)
        if (file.exists()) {
            messageType = MessageType.Video(filePath)
            view?.findViewById<RelativeLayout>(R.id.rlMsgPhotoDone)?.visibility = View.VISIBLE
            val bitmap = ImageHelper.createVideoThumbnail(file)
            val drawable = BitmapDrawable(resources, bitmap)
            view?.findViewById<ImageView>(R.id.imgMsgPhotoDone)?.apply {
                clipToOutline = true
                setImageDrawable(drawable)
            }
            view?.findViewById<ImageView>(R.id.imgPreviewVideoIV)?.apply {
                visibility = View.VISIBLE
                tag = filePath
                setOnClickListener {
                    val cameraFilePath: String = it.tag as String
                    val intent = Intent(context, FullScreenVideoActivity::class.java)
                    intent.putExtra("localFilePath", cameraFilePath)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The file's existence is not checked here. The rotated bitmap is scaled and center-cropped to
     * THUMBNAIL_WIDTH by THUMBNAIL_HEIGHT (320 by 320). The video play icon is hidden because the
     * photo replaces any attached video.
     */
    private fun usePhoto(filePath: String) {
        val bitmap = ImageHelper.rotate(filePath)
        messageType = MessageType.Photo(filePath)
        view?.findViewById<RelativeLayout>(R.id.rlMsgPhotoDone)?.visibility = View.VISIBLE
        val thumbImage: Bitmap = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT)
        view?.findViewById<ImageView>(R.id.imgPreviewVideoIV)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.imgMsgPhotoDone)?.apply {
            clipToOutline = true
            setImageBitmap(thumbImage)
            tag = filePath
            setOnClickListener {
                val intent = Intent(context, PreviewImageActivity::class.java)
                intent.putExtra("localFilePath", filePath)
                startActivity(intent)
            }
        }
    }

    /**
     * The disclaimer check runs only when online, while the thread refresh runs either way;
     * super.onResume is called last.
     */
    override fun onResume() {
        hideVKB()
        activity?.let {
            if (!Global.isNetworkConnected(it)) {
                DialogHelper.internetCheckDialog(it)
            } else {
                getSignedOffDisclaimer()
            }
        }
        refreshMessageThread()
        super.onResume()
    }

    /**
     * Fetches the policy on each press and shows it in an alert. Returning true reports the press
     * as handled.
     */
    override fun onHelpButtonPressed(): Boolean {
        hideVKB()
        zimmerActivity {
            it.showBottomNav(true)
            UserPolicyManager.userPolicy(
                UserPolicyType.POLICY_MESSAGING
            ).observe(this) { resource ->
                when (resource) {
                    Resource.Loading -> Unit
                    is Resource.Success -> {
                        val disclaimerMsg = AppHelper.fromEscapedHtml(
                            resource.data.description
                        ).toString()
                        val disclaimerHeader = resources.getString(R.string.messages_disclaimer)
                        val okBtnLabel = resources.getString(R.string.gen_okay)
                        val icon = ContextCompat.getDrawable(it, R.drawable.ic_question_circle)
                        DialogHelper.alertDialog(
                            it,
                            disclaimerHeader,
                            okBtnLabel,
                            disclaimerMsg,
                            icon,
                            null
                        )
                    }
                    is Resource.Error -> {
                        when (resource.error.statusCode) {
                            401 ->
                                DialogHelper.timeOutDialog(requireActivity())
                            else ->
                                DialogHelper.systemIssueDialog(requireActivity())
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Switches between the disclaimer and the message home, and sets the toolbar to match. While
     * the disclaimer shows, the help icon and the care-team start icon are removed and the title
     * reads the disclaimer string.
     */
    private fun setDisclaimerVisible(show: Boolean) {
        view?.findViewById<View>(R.id.messagesDisclaimerContainer)?.visibility =
            if (show) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.messageHomeContainer)?.visibility =
            if (show) View.GONE else View.VISIBLE

        withZimmerActivity {
            setHasHelpIcon(!show)
            setHasBackIcon(false)
            showToolbar(true)
            setToolbarTitleString(if (show) R.string.messages_disclaimer else R.string.messages)
            if (show) {
                clearToolbarStartIcon()
            } else {
                setToolbarStartIcon(R.drawable.ic_icon_care_team) { onCareTeamIconClicked() }
            }
        }
    }

    /**
     * With no careTeamId, a system-issue dialog is shown with a NullPointerException instead of a
     * request. The dialog cannot be dismissed by an outside touch, only by its close text. The
     * member list gets an adapter only when the team has members.
     */
    fun onCareTeamIconClicked() {
        val careTeamId = patientViewModel.patient.value?.careTeamId
        careTeamId?.let {
            observeWithTouch(CareTeamApi.getCareTeam(it), this) { resource ->
                when (resource) {
                    is Resource.Success -> {
                        zimmerActivity {
                            hideVKB()
                            it.showBottomNav(true)

                            val dialog = Dialog(it)
                            dialog.setContentView(R.layout.layout_care_team)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            dialog.findViewById<TextView>(R.id.txtClose).setOnClickListener {
                                dialog.dismiss()
                            }
                            val careTeam = resource.data as CareTeam
                            if (careTeam.teamMembers.isNotEmpty()) {
                                dialog.findViewById<RecyclerView>(
                                    R.id.careTeamListView
                                )?.adapter =
                                    CareTeamAdapter(
                                        careTeam.teamMembers,
                                        lifecycleScope
                                    )
                            }
                            dialog.show()
                        }
                    }
                    is Resource.Error -> {
                        DialogHelper.systemIssueDialog(activity)
                    }
                    else -> Unit
                }
            }
        } ?: DialogHelper.systemIssueDialog(
            activity,
            NullPointerException("Patient object is null")
        )
    }
}
