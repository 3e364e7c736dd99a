/*
 * Marker annotation kept at runtime so it can be found through reflection.
 */
package com.calvirio.utils

@Retention(AnnotationRetention.RUNTIME)
annotation class Features
