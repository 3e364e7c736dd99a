/*
 * Holds the intent extra key that carries the starting activation step.
 */
@file:JvmName("ActivationActivityKt")

package com.calvirio.login

const val EXTRA_ACTIVATION_STEP = "ACTIVATION_STEP"
