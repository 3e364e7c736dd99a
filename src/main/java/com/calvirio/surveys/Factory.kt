/*
 * Builds a survey ViewHolder for a parent and can be written as a lambda.
 */
package com.calvirio.surveys

import android.view.ViewGroup

fun interface Factory {
    fun create(parent: ViewGroup): ViewHolder
}
