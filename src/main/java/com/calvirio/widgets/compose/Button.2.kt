package com.calvirio.widgets.compose

import androidx.compose.runtime.Composable
import com.calvirio.R

/**
 * The click handlers are empty, so tapping these buttons does nothing.
 */
private val lambda1: @Composable () -> Unit = {
    Button.Blue(
        textResource = R.string.activate_continue_text,
        onClick = {},
    )
}


private val lambda2: @Composable () -> Unit = {
    Button.Close(
        onClick = {},
    )
}


private val lambda3: @Composable () -> Unit = {
    Button.Back(
        onClick = {},
    )
}
