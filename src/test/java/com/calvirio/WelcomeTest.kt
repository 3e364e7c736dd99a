package com.calvirio

import android.widget.Button
import com.calvirio.login.LoginActivity
import com.calvirio.login.WelcomeScreenActivity
import com.calvirio.onboarding.OnboardActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @Test
    fun appStartsOnTheWelcomeScreenWithLogInAndActivate() {
        val welcome = AppRun.launchApp()
        assertEquals(WelcomeScreenActivity::class.java, welcome.javaClass)
        val texts = AppRun.texts(welcome)
        val logIn = welcome.findViewById<Button>(R.id.btnLogIn)
        val activate = welcome.findViewById<Button>(R.id.btnActivateAccount)
        assert(logIn.text.toString() in texts && activate.text.toString() in texts) { texts.toString() }

        logIn.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        activate.performClick()
        assertEquals(OnboardActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }
}
