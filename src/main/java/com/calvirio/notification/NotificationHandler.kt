/*
 * Turns each incoming Firebase data message into a high-priority system notification that opens
 * NotificationActivity when tapped. createChannelAndHandleNotifications must run first: it stores
 * the Context in the shared ctx field and, on Android O and later, registers the channel that
 * onMessageReceived posts to. Until ctx is set, received messages are dropped and nothing is
 * shown.
 */
package com.calvirio.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.calvirio.R
import java.util.Date
import java.util.UUID

/**
 * Firebase cloud messaging integration.
 */
class NotificationHandler : FirebaseMessagingService() {
	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		// A message without a "message" data key still produces a notification, with empty text.
		val message = remoteMessage.data["message"] ?: ""

		// The notification is posted through the stored Context rather than the service itself;
		// when ctx is null the whole block is skipped.
		ctx?.let {
			val notificationIntent = Intent(it, NotificationActivity::class.java)
			notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
			// A random request code gives each notification its own PendingIntent instead of
			// reusing an existing matching one.
			val pendingIntent = PendingIntent.getActivity(
				it,
				UUID.randomUUID().hashCode(),
				notificationIntent,
				PendingIntent.FLAG_IMMUTABLE
			)

			val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
			val builder = NotificationCompat.Builder(it, NOTIFICATION_CHANNEL_ID)
				.setStyle(NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSmallIcon(R.drawable.ic_notification_small)
				.setContentTitle(it.resources.getString(R.string.app_name))
				.setSound(soundUri)
				.setAutoCancel(true)
			builder.setContentIntent(pendingIntent)

			// Uses whole seconds since the epoch, so a time of 5,000 ms gives id 5; two messages
			// in the same second share an id and the later one replaces the earlier.
			val id = (Date().time / 1000 % Integer.MAX_VALUE).toInt()
			it.getSystemService(NotificationManager::class.java)?.notify(id, builder.build())
		}
	}

	companion object {
		/**
		 * Returns the default notification channel supported by this service.
		 */
		const val NOTIFICATION_CHANNEL_ID = "calvirio-default-channel"

		var ctx: Context? = null

		/**
		 * The service will only provide notification support if this is called
		 */
		@JvmStatic
		fun createChannelAndHandleNotifications(context: Context) {
			ctx = context

			// Channels exist only from API 26; on older versions the channel ID passed to the
			// builder is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val name: CharSequence =
					context.getString(R.string.app_name) //user visible channel name
				val description = context.getString(R.string.app_name) // user visible description

				val mChannel =
					NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
				mChannel.description = description
				mChannel.setShowBadge(false)

				context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(mChannel)
			}
		}
	}
}
