@file:JvmName("DashUnderlineInputEditTextKt")

package com.calvirio.widgets

// Padding from the edge of the view in DP
internal const val PADDING_DP = 2

// The spacing between dashes, in DP
internal const val DASH_GAP_WIDTH_DP = 15

// The default number of dash units rendered in the view.
internal const val DEFAULT_DASH_COUNT = 4

// The width in DP of the line in the dashes.
internal const val DASH_STROKE_WIDTH_DP = 4

// Padding between the ending edge and the underlined region
internal const val PADDING_END_DP = 7

// Padding between the starting edge and the underlined region
internal const val PADDING_START_DP = 7
