/*
 * Stateless helpers for window styling and connectivity checks.
 */
package com.calvirio.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.Window
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.calvirio.R

object Global {
    @JvmStatic
    fun setStatusBarGradient(window: Window) {
        val background = ContextCompat.getDrawable(window.context, R.drawable.gradient)
        // The flag lets the window draw the system bar backgrounds itself, so the transparent bar
        // colours set next show the gradient window background set last.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor =
            ContextCompat.getColor(window.context, android.R.color.transparent)
        window.navigationBarColor =
            ContextCompat.getColor(window.context, android.R.color.transparent)
        window.setBackgroundDrawable(background)
    }

    @JvmStatic
    fun isNetworkConnected(context : Context): Boolean {

        val cm = context.getSystemService(ConnectivityManager::class.java)

        // Returns true only when there is an active network, its capabilities can be read, and it
        // uses Wi-Fi, cellular, Ethernet or Bluetooth; a null at any step gives false. It checks
        // the transport only, not whether traffic reaches the internet.
        return cm.activeNetwork?.let { network ->
            cm.getNetworkCapabilities(network)?.run {
                when {
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                    else -> false
                }
            }
        } ?: false
    }
}
