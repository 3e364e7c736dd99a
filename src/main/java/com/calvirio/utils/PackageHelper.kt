package com.calvirio.utils

import com.calvirio.ZimmerApplication

object PackageHelper {
    /**
     * The installed app's version name, e.g. "1.0.0".
     */
    fun getVersionName(): String = ZimmerApplication.getApp().run {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }
}
