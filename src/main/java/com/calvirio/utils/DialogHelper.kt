/*
 * Builds and shows the app's modal dialogs on a given Activity; all but one inflate the shared
 * dialog_message layout and fill its heading, message, icon and button views. Convenience
 * overloads resolve string and drawable resource ids against the activity and hand off to two
 * builders: a one-button alert and a two-button confirm that returns its Dialog. Every entry point
 * takes a nullable Activity and does nothing when it is null, and the builders also skip the
 * dialog when the activity is finishing. Button handlers dismiss the dialog first and only then
 * call the caller's listener with the clicked view.
 */
package com.calvirio.utils

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.calvirio.R
import com.calvirio.login.LoginActivity

object DialogHelper {

    /**
     * Only ever created as something to log when a caller supplies no exception; nothing here
     * throws it.
     */
    class SystemIssueException: Exception("System issue occurred")

    /**
     * The three short overloads pass null for the exception, the listener or both, so logging
     * falls back to a SystemIssueException and the button only dismisses the dialog.
     */
    @JvmStatic
    fun systemIssueDialog(context: Activity?) {
        systemIssueDialog(context, null, null)
    }

    @JvmStatic
    fun systemIssueDialog(context: Activity?, e: Exception?) {
        systemIssueDialog(context, e, null)
    }

    @JvmStatic
    fun systemIssueDialog(context: Activity?, clickListener: View.OnClickListener?) {
        systemIssueDialog(context, null, clickListener)
    }

    /**
     * Shows the system-issue dialog and finishes the receiving activity once its button is tapped.
     * A back-press cancel closes the dialog without finishing the activity.
     */
    fun Activity.abortDialog() {
        systemIssueDialog(this, View.OnClickListener { finish() })
    }

    /**
     * The extension above and this function both compile to abortDialog(Activity) on the JVM, so
     * this one needs a different JVM name to avoid a signature clash.
     */
    @JvmName("abortDialogFor")
    fun abortDialog(activity: Activity) = activity.abortDialog()

    @JvmStatic
    fun systemIssueDialog(context: Activity?, e: Exception?, clickListener: View.OnClickListener?) {
        // Logging runs before any null check, so the error is recorded even when context is null
        // and no dialog appears.
        Logger.error(e ?: SystemIssueException())
        alertDialog(context, R.string.gen_error_sorry, R.string.gen_okay, R.string.gen_error_system_issue, R.drawable.ic_icon_alert_exclamation, clickListener)
    }

    @JvmStatic
    fun customIssueDialog(context: Activity?, message: CharSequence) {
        // Takes a CharSequence so callers can pass styled text; the message is still run through
        // Linkify in the builder.
        context?.let {
            val heading = it.resources.getString(R.string.gen_error_sorry)
            val footer = it.resources.getString(R.string.gen_okay)

            alertDialog(it, heading, footer, message, ContextCompat.getDrawable(it, R.drawable.ic_icon_alert_exclamation))
        }
    }

    @JvmStatic
    fun internetCheckDialog(context: Activity?) {
        alertDialog(context, R.string.gen_error_sorry, R.string.gen_okay, R.string.gen_error_internet, R.drawable.ic_icon_alert_exclamation)
    }

    @JvmStatic
    fun noEpubDialog(context: Activity?, clickListener: View.OnClickListener?) {
        alertDialog(context, R.string.gen_error_sorry, R.string.gen_okay, R.string.education_error_epub, R.drawable.ic_icon_alert_exclamation, clickListener)
    }

    /**
     * The button starts LoginActivity with CLEAR_TASK together with NEW_TASK, which empties the
     * current task first, so Back cannot return to the timed-out screens.
     */
    @JvmStatic
    fun timeOutDialog(context: Activity?) {
        context?.let { activity ->
            val heading = activity.resources.getString(R.string.gen_error_sorry)
            val footer = activity.resources.getString(R.string.gen_okay)
            val warningMessage = activity.resources.getString(R.string.gen_error_timeout)
            alertDialog(activity, heading, footer, warningMessage, ContextCompat.getDrawable(activity, R.drawable.ic_icon_alert_exclamation), View.OnClickListener {
                val mIntent = Intent(activity, LoginActivity::class.java)
                mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(mIntent)
            })
        }
    }

    /**
     * Behaves like the listener overload below with a null listener, so tapping the button only
     * dismisses the dialog.
     */
    @JvmStatic
    fun alertDialog(context: Activity?, title: Int, button: Int, messageId: Int, iconId: Int) {
        context?.let {
            val heading = it.resources.getString(title)
            val footer = it.resources.getString(button)
            val warningMessage = it.resources.getString(messageId)
            alertDialog(it, heading, footer, warningMessage, ContextCompat.getDrawable(it, iconId), null)
        }
    }

    @JvmStatic
    fun alertDialog(context: Activity?, heading: Int, footer: Int, warning: Int, drawable: Int, clickListener: View.OnClickListener?) {
        context?.let {
            val headingText = it.resources.getString(heading)
            val footerText = it.resources.getString(footer)
            val warningMessage = it.resources.getString(warning)
            alertDialog(it, headingText, footerText, warningMessage, ContextCompat.getDrawable(it, drawable), clickListener)
        }
    }

    @JvmStatic
    fun alertDialog(context: Activity?, heading: String, footer: String, warningMessage: CharSequence, drawable: Drawable?, clickListener: View.OnClickListener? = null) {
        context?.let { nonNullContext ->
            if (!nonNullContext.isFinishing) {
                val dialog = Dialog(nonNullContext)
                dialog.setContentView(R.layout.dialog_message)
                // Only outside touches are blocked. Back still cancels the dialog, and then
                // clickListener is not called.
                dialog.setCanceledOnTouchOutside(false)

                dialog.window?.also {
                    // With a transparent window background, only the layout's own drawing shows
                    // around the content.
                    it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    it.setGravity(Gravity.CENTER)
                }

                // These casts are not null-safe, so a layout missing any of these ids makes this
                // method throw.
                val textViewHeading = dialog.findViewById<View>(R.id.txtDialogLine1) as TextView
                val textViewMessage = dialog.findViewById<View>(R.id.txtDialogLineFooter) as TextView
                val textViewGotIt = dialog.findViewById<View>(R.id.txtDialogYes) as TextView
                val alertIcon = dialog.findViewById<View>(R.id.imgAppIcon) as ImageView

                // The icon goes in as the view's background. When the drawable is null, GONE
                // removes the icon and the space it would take.
                drawable?.let {
                    alertIcon.background = it
                } ?: run { alertIcon.visibility = View.GONE }

                textViewHeading.text = heading
                textViewMessage.text = warningMessage
                textViewGotIt.text = footer

                // Linkify.ALL turns web addresses, emails and phone numbers in the message into
                // links, and LinkMovementMethod makes them respond to taps.
                Linkify.addLinks(textViewMessage, Linkify.ALL)
                textViewMessage.movementMethod = LinkMovementMethod.getInstance()

                // The dialog is dismissed before the listener runs, so the listener can open
                // another dialog or finish the activity.
                textViewGotIt.setOnClickListener {
                    dialog.dismiss()
                    clickListener?.onClick(it)
                }
                dialog.show()
            }
        }
    }

    /**
     * Resolves four string ids and delegates to the String overload, returning the shown dialog or
     * null when context is null or finishing.
     */
    @JvmStatic
    fun customAlertDialog(context: Activity?, heading: Int, message: Int, positive: Int, negative: Int, positiveClick: View.OnClickListener?, negativeClick: View.OnClickListener? = null): Dialog? {
        return context?.let {
            val headingText = it.resources.getString(heading)
            val messageText = it.resources.getString(message)
            val positiveLabel = it.resources.getString(positive)
            val negativeLabel = it.resources.getString(negative)
            customAlertDialog(it, headingText, messageText, positiveLabel, negativeLabel, positiveClick, negativeClick)
        }
    }

    // The same, for callers that name their arguments this way.
    @JvmName("customAlertDialogFor")
    fun customAlertDialog(activity: Activity, titleResID: Int, messageResID: Int, positiveLabel: Int, negativeLabel: Int, positiveButtonOnClickListener: View.OnClickListener?, cancelOnClickListener: View.OnClickListener?) =
        customAlertDialog(activity as Activity?, titleResID, messageResID, positiveLabel, negativeLabel, positiveButtonOnClickListener, cancelOnClickListener)

    /**
     * Uses the exclamation icon as the default for the full builder below.
     */
    @JvmStatic
    fun customAlertDialog(context: Activity?, title: String, message: String, posButtonLabel: String, negButtonLabel: String, posClick: View.OnClickListener?, negClick: View.OnClickListener?): Dialog? {
        return context?.let {
            customAlertDialog(it, title, message, posButtonLabel, negButtonLabel, R.drawable.ic_icon_alert_exclamation, posClick, negClick)
        }
    }

    /**
     * Two-button builder. It returns the shown Dialog so callers can keep a handle, or null when
     * context is null or the activity is finishing. Unlike alertDialog, the message is not
     * linkified.
     */
    @JvmStatic
    fun customAlertDialog(context: Activity?, heading: String, warningMessage: String, positive: String, negative: String, drawable: Int, positiveClick: View.OnClickListener?, negativeClick: View.OnClickListener?): Dialog? {
        context?.let { nonNullContext ->
            if (!nonNullContext.isFinishing) {
                val dialog = Dialog(nonNullContext)
                dialog.setContentView(R.layout.dialog_message)
                dialog.setCanceledOnTouchOutside(false)
                // With both cancel paths off, neither Back nor an outside touch closes the dialog;
                // only one of the two buttons does.
                dialog.setCancelable(false)

                dialog.window?.also {
                    it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    it.setGravity(Gravity.CENTER)
                }

                val imgExclamation = dialog.findViewById<View>(R.id.imgAppIcon) as ImageView
                val textViewHeading = dialog.findViewById<View>(R.id.txtDialogLine1) as TextView
                val textViewMessage = dialog.findViewById<View>(R.id.txtDialogLineFooter) as TextView
                val textViewYes = dialog.findViewById<View>(R.id.txtDialogYes) as TextView
                val textViewNo = dialog.findViewById<View>(R.id.txtDialogNo) as TextView

                imgExclamation.background = ContextCompat.getDrawable(nonNullContext, drawable)
                textViewHeading.text = heading
                textViewMessage.text = warningMessage
                textViewYes.text = positive
                textViewNo.text = negative
                // One-button dialogs never touch txtDialogNo and leave it as the layout sets it,
                // so this line is what shows the second button.
                textViewNo.visibility = View.VISIBLE


                textViewYes.setOnClickListener {
                    dialog.dismiss()
                    positiveClick?.onClick(it)
                }

                textViewNo.setOnClickListener {
                    dialog.dismiss()
                    negativeClick?.onClick(it)
                }

                dialog.show()
                return dialog
            }
        }
        return null
    }

    @JvmStatic
    fun forceUpdateDialog(context: Activity?) {
        context?.let {
            if (!it.isFinishing) {
                val dialog = Dialog(it)
                dialog.setContentView(R.layout.dialog_message)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                val window = dialog.window
                if (window != null) {
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    window.setGravity(Gravity.CENTER)
                }

                val textViewHeading = dialog.findViewById<View>(R.id.txtDialogLine1) as TextView
                val textViewMessage = dialog.findViewById<View>(R.id.txtDialogLineFooter) as TextView
                val textViewUpdate = dialog.findViewById<View>(R.id.txtDialogYes) as TextView

                val imgExclamation = dialog.findViewById<View>(R.id.imgAppIcon) as ImageView
                imgExclamation.background = ContextCompat.getDrawable(it, R.drawable.ic_icon_alert_exclamation)

                textViewHeading.text = it.resources.getString(R.string.login_force_update_title)
                textViewMessage.text = it.resources.getString(R.string.login_force_update_message)
                textViewUpdate.text = it.resources.getString(R.string.login_update_android)

                // Naming the click parameter _ keeps `it` bound to the activity, which starts the
                // view intent.
                textViewUpdate.setOnClickListener { _ ->
                    try {
                        val viewIntent = Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.calvirio"))
                        it.startActivity(viewIntent)
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                }
                dialog.show()
            }
        }
    }

    /**
     * Help dialog whose message mixes plain text with an HTML anchor to the support site. Its
     * single button only dismisses the dialog, and Back can also cancel it.
     */
    @JvmStatic
    fun loginHelpDialog(context: Activity?, @StringRes heading: Int) {
        context?.let {
            if (!it.isFinishing) {
                val dialog = Dialog(it)
                dialog.setContentView(R.layout.dialog_message)
                dialog.setCanceledOnTouchOutside(false)

                dialog.window?.also {dialogWindow ->
                    dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialogWindow.setGravity(Gravity.CENTER)
                }

                val textViewHeading = dialog.findViewById<View>(R.id.txtDialogLine1) as TextView
                val textViewMessage = dialog.findViewById<View>(R.id.txtDialogLineFooter) as TextView
                val textViewCancel = dialog.findViewById<View>(R.id.txtDialogYes) as TextView
                val helpIcon = dialog.findViewById<View>(R.id.imgAppIcon) as ImageView

                textViewHeading.text = it.getString(heading)
                helpIcon.background = ContextCompat.getDrawable(it, R.drawable.ic_question_circle)
                textViewCancel.text = it.getString(R.string.gen_okay)

                textViewCancel.setOnClickListener {
                    dialog.dismiss()
                }

                // Builds the anchor from two resource strings. It is then passed as the format
                // argument of login_support_content_android and converted by
                // AppHelper.fromEscapedHtml, whose result carries the link into the message.
                val url = "<a href=\"" + it.getString(R.string.settings_support_url_android) + "\">" + it.getString(R.string.settings_support_visit_site_android) + "</a>"

                textViewMessage.text = linkifyKeepingUrlSpans(AppHelper.fromEscapedHtml(it.getString(R.string.login_support_content_android, url)))
                textViewMessage.movementMethod = LinkMovementMethod.getInstance()

                dialog.show()
            }
        }
    }

    /**
     * Linkify.addLinks removes any URLSpans already present before adding its own, which would
     * drop links parsed from HTML. Each existing span's start, end and flags are recorded first
     * and the span is set back afterwards. For example, in "Visit site now", an anchor span on
     * "site" runs from 6 to 10; after Linkify runs, it is reattached at 6..10 with its original
     * flags, while anything Linkify finds elsewhere gets its own span.
     */
    fun linkifyKeepingUrlSpans(text: CharSequence): Spannable {
        val spannable = SpannableString.valueOf(text)
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        val starts = spans.map { span -> spannable.getSpanStart(span) }
        val ends = spans.map { span -> spannable.getSpanEnd(span) }
        val flags = spans.map { span -> spannable.getSpanFlags(span) }
        Linkify.addLinks(spannable, Linkify.ALL)
        spans.forEachIndexed { i, span -> spannable.setSpan(span, starts[i], ends[i], flags[i]) }
        return spannable
    }

    /**
     * Success dialog that shows the recovered username in its own view. That view is made visible
     * here, and the other dialogs leave it as the layout sets it. The listener runs after
     * dismissal; a Back cancel skips it.
     */
    @JvmStatic
    fun forgotUsernameDialog(context: Activity?, username: String, clickListener: View.OnClickListener? = null) {
        context?.let {
            if (!it.isFinishing) {
                val dialog = Dialog(it)
                dialog.setContentView(R.layout.dialog_message)
                dialog.setCanceledOnTouchOutside(false)

                dialog.window?.also {
                    it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    it.setGravity(Gravity.CENTER)
                }

                val textViewTitle = dialog.findViewById<View>(R.id.txtDialogLine1) as TextView
                val textViewMessage = dialog.findViewById<View>(R.id.txtDialogLineFooter) as TextView
                val textViewOkay = dialog.findViewById<View>(R.id.txtDialogYes) as TextView
                val imageSuccess = dialog.findViewById<View>(R.id.imgAppIcon) as ImageView
                val textViewUsername = dialog.findViewById<View>(R.id.username) as TextView

                imageSuccess.background = ContextCompat.getDrawable(it, R.drawable.ic_icon_success_checkmark)
                textViewTitle.text = it.resources.getString(R.string.success)
                textViewMessage.text = it.resources.getString(R.string.forgot_username_modal_text)
                textViewOkay.text = it.resources.getString(R.string.gen_okay)
                textViewUsername.visibility = View.VISIBLE
                textViewUsername.text = username

                textViewOkay.setOnClickListener {
                    dialog.dismiss()
                    clickListener?.onClick(it)
                }
                dialog.show()
            }
        }
    }

    /**
     * Asks whether to turn on biometric login. The two-button dialog cannot be cancelled, so it
     * closes through one of its buttons. Each button stores the choice with EncryptedPreferences
     * before calling onCloseListener, so the preference is written first.
     */
    @JvmStatic
    fun biometricPermissionDialog(context: Activity?, onCloseListener: (() -> Unit)? = null) {
        context?.let {
            if (!it.isFinishing) {
                val heading = it.resources.getString(R.string.activate_biometric_modal_generic)
                val warningMessage = it.resources.getString(R.string.activate_biometric_modal_desc)
                val positive = it.resources.getString(R.string.gen_okay)
                val negative = it.resources.getString(R.string.gen_no)
                val drawable = R.drawable.ic_biometric

                customAlertDialog(it,
                        heading,
                        warningMessage,
                        positive,
                        negative,
                        drawable,
                        positiveClick = View.OnClickListener {
                            EncryptedPreferences.setBiometricEnabled(true)
                            onCloseListener?.invoke()
                        },
                        negativeClick = View.OnClickListener {
                            EncryptedPreferences.setBiometricEnabled(false)
                            onCloseListener?.invoke()
                        })?.show()
            }
        }
    }

    /**
     * Uses the separate dialog_policy layout and looks views up with nullable findViewById, so a
     * missing view is skipped instead of throwing. Neither cancel setting is changed, so
     * cancelling follows the Dialog defaults and does not call onCloseListener.
     */
    @JvmStatic
    fun policyDialog(context: Activity?, policyText: String, onCloseListener: ((checked: Boolean) -> Unit)?) {
        context?.let {
            if (!it.isFinishing) {
                Dialog(it).apply {
                    setContentView(R.layout.dialog_policy)
                    window?.also {
                        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        it.setGravity(Gravity.CENTER)
                    }

                    findViewById<TextView>(R.id.dialogPolicyContent)?.also {
                        it.text = policyText
                    }

                    findViewById<TextView>(R.id.dialogPolicyButton)?.also {
                        it.setOnDebounceClickListener {
                            dismiss()
                            // The checkbox is read at tap time, not when the dialog opens. A
                            // missing checkbox compares unequal to true and reports false.
                            onCloseListener?.invoke(findViewById<CheckBox>(R.id.dialogPolicyCheckbox)?.isChecked == true)
                        }
                    }
                    show()
                }
            }
        }
    }
}
