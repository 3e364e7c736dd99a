/*
 * Context extensions for notifications: one tells whether notifications can actually reach the
 * user, the other builds an intent for this app's notification settings screen.
 */
@file:JvmName("NotificationHelperKt")

package com.calvirio.utils

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

val Context.areNotificationsEnabled: Boolean
    get() {
        val notificationManager = NotificationManagerCompat.from(this)

        val isNotificationsEnabled = notificationManager.areNotificationsEnabled()

        var areChannelsEnabled = true

        // From Android O, a channel at IMPORTANCE_NONE blocks its notifications. One blocked
        // channel makes the result false even when app-level notifications are on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = notificationManager.notificationChannels

            for (channel in channels) {
                if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    areChannelsEnabled = false
                    break
                }
            }
        }
        return isNotificationsEnabled && areChannelsEnabled
    }

fun Context.notificationIntent(): Intent {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)

    } else {
        // Before O, the package name and uid go under the "app_package" and "app_uid" keys instead
        // of EXTRA_APP_PACKAGE.
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra("app_package", packageName)
                .putExtra("app_uid", applicationInfo.uid)
    }
}
