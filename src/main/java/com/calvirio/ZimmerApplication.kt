/*
 * Holds a static reference to the application and to the activity last resumed. On start it sets
 * up notifications, networking, the exercise database upgrade check, date-time support and the
 * stored language.
 */
package com.calvirio

import android.app.Activity
import android.app.Application
import android.os.Build
import com.jakewharton.threetenabp.AndroidThreeTen
import com.calvirio.network.NetworkManager
import com.calvirio.notification.NotificationHandler
import com.calvirio.routines.ExerciseLocalDatabase
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.LanguageContextWrapper

class ZimmerApplication : Application() {
    var currentActivity: Activity? = null

    init {
        // Set in the constructor, before onCreate, so getApp works for any code that runs after
        // the application object exists.
        appInstance = this
    }

    override fun onCreate() {
        super.onCreate()
        NotificationHandler.createChannelAndHandleNotifications(this)
        NetworkManager.init(this)
        ExerciseLocalDatabase.checkForUpgrade(this)
        AndroidThreeTen.init(this)

        LanguageContextWrapper.wrap(this, EncryptedPreferences.getLocale())

        // On API 24 and 25 only, the language is also applied to the application itself.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            LanguageContextWrapper.updateLanguage(this, EncryptedPreferences.getLocale())
        }
    }

    fun clearCurrentActivity(activity: Activity) {
        if (currentActivity == null)
            return

        // Clears only when the given activity is still the current one, so an activity destroyed
        // after another resumed cannot wipe out the newer reference.
        if (currentActivity == activity) {
            currentActivity = null
        }
    }


    companion object {
        @JvmStatic
        private lateinit var appInstance: ZimmerApplication

        /**
         * getApp and app return the same instance; both throw if called before the application is
         * constructed.
         */
        @JvmStatic
        fun getApp(): ZimmerApplication = appInstance

        @get:JvmName("getAppInstance")
        val app: ZimmerApplication get() = appInstance
    }
}
