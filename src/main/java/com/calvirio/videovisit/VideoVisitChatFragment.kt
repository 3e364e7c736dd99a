/*
 * Runs the video visit chat screen: it connects the chat adapter to the messages list, keeps touch
 * disabled until the view model reports the chat ready, and then passes each paged message list to
 * the adapter. Sending shows a progress bar in place of the send button, and the adapter's count
 * listener swaps them back when new messages are inserted. The send button is enabled only while
 * the entry field holds non-blank text. Going back hides the keyboard, resets the unread count and
 * pops the back stack.
 */
package com.calvirio.videovisit

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.utils.BackButtonPressedListener
import com.calvirio.utils.setOnDebounceClickListener
import com.calvirio.widgets.CustomEditText
import com.twilio.chat.Message

class VideoVisitChatFragment : ZimmerFragment(), BackButtonPressedListener {

    override val viewResID = R.layout.fragment_video_visit_chat
    private var chatViewModel: VideoVisitChatViewModel? = null
    private val adapter = VideoVisitChatAdapter()

    override fun onBindViewModel(view: View) {
        enableTouch(false)
        withZimmerActivity {
            setToolbarTitleString(R.string.videovisit_chat_title)
            setHasBackIcon(true)
            showToolbar(true)
            chatViewModel = getViewModel(VideoVisitChatViewModel::class.java)
        }

        // Runs on every insertion: it shows the empty-chat text only for a count of 0 and ends any
        // send in progress by hiding the progress bar.
        adapter.onCountChangedListener = { numberOfMessages ->
            this.view?.findViewById<TextView>(R.id.videoChatNoMessagesText)?.visibility = if (numberOfMessages == 0) View.VISIBLE else View.GONE
            this.view?.findViewById<ProgressBar>(R.id.videoChatSendProgress)?.visibility = View.GONE
            this.view?.findViewById<ImageView>(R.id.videoChatSend)?.visibility = View.VISIBLE
        }
        // Copies whatever chatViewModel holds after the activity block; a later change to the
        // field would not reach the adapter.
        adapter.viewModel = chatViewModel
        (this.view?.findViewById<RecyclerView>(R.id.videoChatMessagesRecycler)?.layoutManager as? LinearLayoutManager)?.stackFromEnd = true
        this.view?.findViewById<RecyclerView>(R.id.videoChatMessagesRecycler)?.adapter = adapter

        // No messages are observed until chatReady emits true; a false value leaves touch
        // disabled.
        chatViewModel?.chatReady?.observe(this, Observer { handleChatReady(it) })

        this.view?.findViewById<CustomEditText>(R.id.videoChatEntryEditText)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                enableSendMessageButton(!text.isNullOrBlank())
            }

        })
        this.view?.findViewById<ImageView>(R.id.videoChatSend)?.setOnDebounceClickListener {
            this.view?.findViewById<ProgressBar>(R.id.videoChatSendProgress)?.visibility = View.VISIBLE
            this.view?.findViewById<ImageView>(R.id.videoChatSend)?.visibility = View.INVISIBLE
            chatViewModel?.sendMessage(this.view?.findViewById<CustomEditText>(R.id.videoChatEntryEditText)!!.text?.toString())
            // Clearing the field fires onTextChanged with blank text, which disables the send
            // button again.
            this.view?.findViewById<CustomEditText>(R.id.videoChatEntryEditText)?.setText("")
        }

        // Sets the button to match any text already in the field, since the watcher only fires on
        // later changes.
        enableSendMessageButton(!this.view?.findViewById<CustomEditText>(R.id.videoChatEntryEditText)?.text.isNullOrBlank())
    }

    private fun handleChatReady(b: Boolean) {
        if (b) {
            enableTouch(true)
            chatViewModel?.messages?.observe(this, Observer { messages ->
                handleMessages(messages)
            })
        }
    }

    private fun handleMessages(list: PagedList<Message>) {
        // The differ compares the new list with the current one itself; the empty callback does
        // nothing once the list is committed.
        adapter.submitList(list) {
        }
    }

    private fun enableSendMessageButton(enable: Boolean) {
        view?.findViewById<ImageView>(R.id.videoChatSend)?.apply {
            // Disables the button by isClickable and a different icon only; its visibility is left
            // as it is.
            isClickable = enable
            setImageResource(if (enable) R.drawable.ic_icon_send_message else R.drawable.disable_sendbutton)
        }
    }

    override fun onBackButtonPressed() {
        hideVKB()
        chatViewModel?.resetUnreadCount()
        activity?.supportFragmentManager?.popBackStack()
    }
}
