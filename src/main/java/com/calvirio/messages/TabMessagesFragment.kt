package com.calvirio.messages

/**
 * Thumbnail size in pixels. Only the height is used, as the crop height for image thumbnails.
 */
const val THUMBNAIL_WIDTH = 320
const val THUMBNAIL_HEIGHT = 320
