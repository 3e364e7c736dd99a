/*
 * Tuning values for the onboarding page animation and the footer link target.
 */
@file:JvmName("OnboardActivityKt")

package com.calvirio.onboarding

internal const val MIN_SCALE = 0.9f
internal const val MIN_ELEVATION_SCALE = 0.5f
internal const val MAX_ELEVATION = 4.0f
internal const val TAP_HERE_URL = "https://www.wearables.example/patients-caregivers/wearable-technology.html"
