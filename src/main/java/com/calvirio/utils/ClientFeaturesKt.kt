/*
 * A feature name counts as enabled when the JWT claim features or the resource overrides contain
 * it; this check is exposed as a property, a Java function and a delegate.
 */
@file:JvmName("ClientFeaturesKt")

package com.calvirio.utils

import kotlin.reflect.KProperty

internal const val MESSAGING = "Messaging"

internal const val SIMPLE_PATIENT_PASSCODE = "SimplePatientPasscode"

@Features
internal val String.enabled: Boolean
    get() = this in ClientFeatures.features || this in ClientFeatures.resourceOverrides

@Features
@JvmName("isEnabled")
internal fun getEnabled(feature: String) = feature.enabled

@Features
internal val String.disabled: Boolean
    get() = !enabled

/**
 * Lets a feature-name string back a Boolean property, e.g. val messaging by MESSAGING.
 */
@Features
internal operator fun String.getValue(thisRef: Any?, property: KProperty<*>) = enabled
