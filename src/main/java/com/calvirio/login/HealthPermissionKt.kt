/*
 * Names the activity-recognition runtime permission that the health flow checks and requests.
 */
@file:JvmName("HealthPermissionKt")

package com.calvirio.login

import android.Manifest

const val HEALTH_PERMISSION = Manifest.permission.ACTIVITY_RECOGNITION
