/*
 * Provides a shared device id through LiveData: the Firebase Messaging token when the fetch
 * succeeds, otherwise a UUID persisted in encrypted preferences. The first request starts an
 * asynchronous fetch whose listener caches the result, and later requests just repost the cached
 * value.
 */
package com.calvirio.network.patient

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.calvirio.utils.EncryptedPreferences
import java.util.UUID

class DeviceIdRepository {

    companion object {

        /**
         * One instance shared by every caller; postValue lets the task listener publish from any
         * thread.
         */
        private val token = MutableLiveData<String>()
        /**
         * Empty until a token or fallback id is set, so each call before then starts another
         * fetch.
         */
        private var currentToken: String = ""

        // The same LiveData as getFcmToken(), read as a property.
        val fcmToken: LiveData<String>
            @JvmName("fcmToken") get() = getFcmToken()

        @JvmStatic
        fun getFcmToken(): LiveData<String> {
            if (currentToken.isEmpty()) {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { handleTokenTask(it) }
            } else {
                token.postValue(currentToken)
            }
            return token
        }

        @JvmStatic
        fun initDeviceId() {
            getFcmToken()
        }

        private fun handleTokenTask(task: Task<String>) {
            if (task.isSuccessful) {
                val token = task.result
                // A successful task with a null result falls back the same way as a failed task.
                if (token == null) {
                    generateToken()
                } else {
                    currentToken = token
                    this.token.postValue(currentToken)
                }
            } else {
                generateToken()
            }
        }

        // Falls back to a random device id that is persisted and reused across launches.
        private fun generateToken() {
            val prefs = EncryptedPreferences.getSharedPreferences()
            val key = "key_device_id"
            val deviceIdSaved = prefs.getString(key, "") ?: ""
            if (deviceIdSaved.isNotEmpty()) {
                currentToken = deviceIdSaved
            } else {
                currentToken = UUID.randomUUID().toString()
                // commit writes synchronously, so the id is stored before it is posted.
                prefs.edit().putString(key, currentToken).commit()
            }
            token.postValue(currentToken)
        }
    }
}
