package com.calvirio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.calvirio.backend.BackendServer
import com.calvirio.login.PreambleManager
import com.calvirio.utils.EncryptedPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What the start runner and the tests share: the backend replacement (one per test), pointing the app at it,
 * launching activities as the system does, and waiting for network answers.
 */
object AppRun {
    private var backendOf: Pair<Any, BackendServer>? = null

    /** The backend replacement, new for each test (each test gets a new application), so no test sees what another stored. */
    val backend: BackendServer
        get() = backendOf?.takeIf { it.first === app }?.second
            ?: BackendServer.start(0).also { backendOf?.second?.stop(); BackendServer.trustForClients(); backendOf = app to it }

    val app: ZimmerApplication get() = ApplicationProvider.getApplicationContext()

    /** Points the app at the backend replacement through the hostname setting the preamble manager reads. */
    fun pointAtBackend() {
        PreambleManager.setPersistedHostname("https://" + backend.host())
    }

    private var installed: Any? = null

    /** Starts the manifest's launcher activity, as a tap on the app icon does. */
    fun launchApp(): Activity {
        // Each test gets a new application, but the app's static preferences outlive it: clear them once per test (a fresh install).
        if (installed !== app) EncryptedPreferences.sharedPreferences.edit().clear().commit().also { installed = app }
        pointAtBackend()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return launch(intent)
    }

    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity {
        // The system starts the manifest's providers with the app; Robolectric leaves that to the host.
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.calvirio.firebaseinitprovider")
        }
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    /** The activity the app started last, created and resumed as the system would. */
    fun nextActivity(from: Activity): Activity = launch(shadowOf(from).nextStartedActivity!!)

    /**
     * Logs the seeded patient in from the welcome screen, as a person who allows activity recognition would,
     * and returns the home screen.
     */
    fun loginAsPatient(username: String = "jordan.miller", password: String = "Recover#2024", passcode: String = "4826"): Activity {
        // As on a device nobody has logged in on yet: the encrypted preferences outlive each test's app in this JVM.
        EncryptedPreferences.getSharedPreferences().edit().clear().commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val welcome = launchApp()
        welcome.findViewById<View>(R.id.btnLogIn).performClick()
        val login = nextActivity(welcome)
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        if (login.findViewById<View>(R.id.loginPasscodeEditLayout).isShown) login.findViewById<EditText>(R.id.loginPasscodeEditText).setText(passcode)
        else login.findViewById<EditText>(R.id.loginPasswordEditText).setText(password)
        login.findViewById<View>(R.id.btnLogIn).performClick()
        idle(8000) { login.findViewById<View>(R.id.healthPermissionButton)?.isShown == true || shadowOf(login).peekNextStartedActivity() != null }
        // Google Fit access granted earlier in this JVM (the sign-in stand-in keeps it) skips the health screen.
        if (shadowOf(login).peekNextStartedActivity() == null) login.findViewById<View>(R.id.healthPermissionButton).performClick()
        idle(5000) { shadowOf(login).peekNextStartedActivity() != null }
        return nextActivity(login).also { idle(3000) }
    }

    /** Runs the main looper while requests are answered, until [done] or the time runs out. */
    fun idle(millis: Long = 1500, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** The texts that a person sees on the screen, top to bottom. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    fun texts(activity: Activity) = visibleTexts(activity.window.decorView)
}
