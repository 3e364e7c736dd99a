package com.calvirio.login

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.view.View
import android.widget.EditText
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.backend.Store
import com.calvirio.utils.EncryptedPreferences
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the login tests do the way a person does: open the login screen, type, tap, read dialogs. */
internal object LoginSteps {
    val store: Store get() = AppRun.backend.store()
    val jordan: Store.User get() = store.user(1001)

    /** As on a phone nobody has logged in on: the encrypted preferences outlive each test's app in this JVM. */
    fun freshDevice() {
        EncryptedPreferences.getSharedPreferences().edit().clear().commit()
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    }

    /** Changes a user in the backend's store for the block, then puts it back. */
    fun <T> withUser(user: Store.User, change: Store.User.() -> Unit, restore: Store.User.() -> Unit, block: () -> T): T {
        synchronized(store) { user.change() }
        try {
            return block()
        } finally {
            synchronized(store) { user.restore() }
        }
    }

    /** Welcome screen → Log in. */
    fun openLogin(): Activity {
        val welcome = AppRun.launchApp()
        welcome.findViewById<View>(R.id.btnLogIn).performClick()
        return AppRun.nextActivity(welcome)
    }

    /** Types the username and the secret into whichever of the password and passcode fields is shown, and taps Log in. */
    fun logIn(login: Activity, username: String, secret: String) {
        shadowOf(AppRun.app).clearNextStartedActivities()
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        val password = login.findViewById<View>(R.id.loginPasswordEditLayout).isShown
        login.findViewById<EditText>(if (password) R.id.loginPasswordEditText else R.id.loginPasscodeEditText).setText(secret)
        login.findViewById<View>(R.id.btnLogIn).performClick()
    }

    /** Waits for the screen the login opens, continuing past the health-access screen when it shows. */
    fun nextScreen(login: Activity): Activity? {
        val started = { shadowOf(login).peekNextStartedActivity() != null }
        AppRun.idle(8000) { started() || login.findViewById<View>(R.id.healthPermissionButton)?.isShown == true }
        if (!started()) login.findViewById<View>(R.id.healthPermissionButton)?.takeIf { it.isShown }?.performClick()
        AppRun.idle(5000, started)
        return if (started()) AppRun.nextActivity(login) else null
    }

    /** The texts of the dialog shown over [screen], or empty. */
    fun dialogTexts(screen: Activity): List<String> =
        shownDialog(screen)?.let { AppRun.visibleTexts(it.window!!.decorView) } ?: emptyList()

    fun waitForDialog(screen: Activity): List<String> {
        AppRun.idle(8000) { shownDialog(screen) != null }
        return dialogTexts(screen)
    }

    /** Taps the dialog's button. */
    fun closeDialog(screen: Activity) {
        shownDialog(screen)!!.findViewById<View>(R.id.txtDialogYes).performClick()
        AppRun.idle(300)
    }

    private fun shownDialog(screen: Activity): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { d ->
        var c = d.context
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        d.isShowing && c === screen
    }
}
