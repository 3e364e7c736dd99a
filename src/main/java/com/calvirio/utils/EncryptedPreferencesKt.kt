@file:JvmName("EncryptedPreferencesKt")

package com.calvirio.utils

/**
 * Defines a lazily read boolean from the encrypted shared preferences with the given [key],
 * using [fallback] when no value is stored.
 */
fun lazyPreferenceBoolean(key: String, fallback: () -> Boolean = { false }): Lazy<Boolean> {
    return lazy { EncryptedPreferences.sharedPreferences.getBoolean(key, fallback()) }
}
