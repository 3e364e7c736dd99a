package com.calvirio.notification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.calvirio.ZimmerApplication
import com.calvirio.login.WelcomeScreenActivity

/**
 * Opened by tapping a push notification. It shows nothing itself: when no screen of the app is
 * open the app starts at the welcome screen, otherwise closing this brings back the open one.
 */
class NotificationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ZimmerApplication.getApp().currentActivity == null) {
            startActivity(Intent(this, WelcomeScreenActivity::class.java))
        }
        finish()
    }
}
