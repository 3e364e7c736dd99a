/*
 * Intent extra keys for the video visit and its disclaimer flag.
 */
@file:JvmName("VideoVisitActivityKt")

package com.calvirio.videovisit

const val INTENT_EXTRA_VIDEO_VISIT = "VIDEO_VISIT"

const val INTENT_EXTRA_VIDEO_VISIT_DISCLAIMER = "VIDEO_VISIT_DISCLAIMER"
