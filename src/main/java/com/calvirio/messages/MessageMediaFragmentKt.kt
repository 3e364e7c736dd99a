/*
 * These are the argument bundle keys that MessageMediaFragment reads in onViewCreated.
 */
@file:JvmName("MessageMediaFragmentKt")

package com.calvirio.messages

const val MEDIA_URL = "mediaUrl"
const val MEDIA_TYPE = "mediaType"
const val FILE_KEY = "fileKey"
