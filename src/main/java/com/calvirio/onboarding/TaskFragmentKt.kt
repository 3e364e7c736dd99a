/*
 * Bundle keys shared by TaskFragment.newBundle and TaskFragment.onCreate.
 */
@file:JvmName("TaskFragmentKt")

package com.calvirio.onboarding

internal const val ARG_TITLE = "arg_title"
internal const val ARG_DRAWABLE = "arg_drawable"
internal const val ARG_CONTENT = "arg_content"
