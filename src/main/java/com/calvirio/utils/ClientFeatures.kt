/*
 * Supplies both sources of enabled feature names: the JWT claims, read again on each access, and a
 * resource array loaded once.
 */
package com.calvirio.utils

import com.calvirio.R
import com.calvirio.ZimmerApplication

internal object ClientFeatures {
    val features: List<String>
        get() = EncryptedPreferences.getJwtClaims().clientFeature

    val resourceOverrides: Array<out String> by lazy {
        ZimmerApplication.app.resources.getStringArray(R.array.client_features)
    }
}
