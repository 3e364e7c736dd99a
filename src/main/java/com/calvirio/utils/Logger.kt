/*
 * Sends app log messages to logcat under one tag, except in production release builds. Handled
 * exceptions are reported to New Relic in every build.
 */
package com.calvirio.utils

import android.util.Log
import com.calvirio.BuildConfig
import com.newrelic.agent.android.NewRelic

class Logger {
    companion object {
        private const val LOG_TAG = "mymo"

        @JvmStatic
        fun debug(message: String) {
            if (!shouldLog()) return
            Log.d(LOG_TAG, message)
        }

        @JvmStatic
        fun info(message: String) {
            if (!shouldLog()) return
            Log.i(LOG_TAG, message)
        }

        @JvmStatic
        fun warning(message: String) {
            if (!shouldLog()) return
            Log.w(LOG_TAG, message)
        }

        @JvmStatic
        fun error(e: Exception? = null, attributes: Map<String, Any> = emptyMap(), message: String = "") {
            if (shouldLog()) {
                if (e != null) {
                    Log.e(LOG_TAG, message, e)
                } else {
                    Log.e(LOG_TAG, message)
                }
            }

            if (e != null) {
                if (message.isNotEmpty()) {
                    NewRelic.recordHandledException(e, attributes + ("Message" to message))
                } else {
                    NewRelic.recordHandledException(e, attributes)
                }

            }
        }

        @JvmStatic
        fun error(e: Exception) = error(e, emptyMap(), "")

        private fun shouldLog(): Boolean {
            // Logging stays on unless the flavor is "production" and the build type is "release".
            return BuildConfig.FLAVOR != "production" || BuildConfig.BUILD_TYPE != "release"
        }
    }
}
